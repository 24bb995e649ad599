/*
 * Builds a block of chat lines from message keys and sends it to one sender. The first line goes
 * out through Messages with the coloured prefix, and each later line is indented with a tree
 * connector. add returns this, so calls can be chained before send.
 */
package me.QuaroLio.PointsAPI.Language;

import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Multiline {
	
	public enum MessageColor{
		INFO,
		SUCCESS,
		ERROR;
	}
	
	private ArrayList<UnformatedMessage> msgs = new ArrayList<>();
	private MessageColor color;
	
	public Multiline(MessageColor color) {
		this.color = color;
	}
	
	/**
	 * Stores the key and values unformatted; each line is resolved in the recipient's language
	 * only when send runs.
	 */
	public Multiline add(String key, Object... values) {
		msgs.add(new UnformatedMessage(key, values));
		return this;
	}
	
	@SuppressWarnings("incomplete-switch")
	public void send(CommandSender p) {
		switch(this.color) {
		case INFO:
			Messages.info(p, msgs.get(0).getKey(), msgs.get(0).getValues());
			break;
		case SUCCESS:
			Messages.success(p, msgs.get(0).getKey(), msgs.get(0).getValues());
			break;
		case ERROR:
			Messages.error(p, msgs.get(0).getKey(), msgs.get(0).getValues());
			break;
		}
		for(int i = 1; i < msgs.size(); i++) {
			String connector = "├";
			// Only the last line gets the closing connector.
			if(i + 1 == msgs.size()) connector = "└";
			p.sendMessage(ChatColor.GRAY + connector + " " + Messages.msg(p, msgs.get(i).getKey(), msgs.get(i).getValues()));
		}
	}
	
	private class UnformatedMessage{
		private final String key;
		private final Object[] values;
		
		public UnformatedMessage(String key, Object... values) {
			this.key = key;
			this.values = values;
		}
		
		public String getKey() {
			return this.key;
		}
		public Object[] getValues() {
			return this.values;
		}
	}

}
