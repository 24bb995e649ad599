/*
 * Supplies the German message templates under the same keys as the English set, so Messages can
 * pick either by the player's locale without changing any key. getList fills a shared static map
 * on first use and returns it, and getError gives a fallback line that shows the unknown key. The
 * markers %h1, %h2, %r and %v are kept in the same places as in English, because Messages fills %v
 * values strictly in order.
 */
package me.QuaroLio.PointsAPI.Language;

import java.util.HashMap;

import org.bukkit.entity.Player;

public class German implements Language{
	
	/**
	 * Static and shared by all German instances; Messages registers only one, under de_de.
	 */
	private static HashMap<String, String> msg = new HashMap<>();
	
	@Override
	public String getName(Player p) {
		return "Deutsch";
	}
	
	/**
	 * Keys must match the English keys exactly; a key missing here makes a German player see the
	 * MELDE fallback line instead of text.
	 */
	@Override
	public void setup() {
		msg.put("mysqlerror", "Die Verbindung zur Datenbank ist %h2fehlgeschlagen%r. Es wird nun die %h1data.yml%r benutzt.");
		msg.put("yourpoints", "Du hast %h1%v%r Punkte.");
		msg.put("onlyplayers", "Dieser Befehl kann nur von Spielern ausgeführt werden.");
		msg.put("perm", "Leider fehlen Dir für diesen Befehl die nötigen Berechtigungen.");
		msg.put("version", "Du benutzt %h1%v v%v%r von %h2%v%r.");
		msg.put("help", "Benutze %h1/pa help%r für eine Liste von Befehlen.");
		msg.put("targetpoints", "Der Spieler %h1%v%r hat %h2%v%r Punkte.");
		msg.put("pointsset", "Du hast die Punkte von %h1%v%r von %h2%v%r auf %h1%v%r gesetzt.");
		
		msg.put("help.header", "Es gibt folgende Befele:");
		msg.put("help.1", "%h1/points%r Zeigt Deine Punkte an");
		msg.put("help.2", "%h1/pa see [Spieler]%r Zeigt die Punkte eines Spielers an");
		msg.put("help.3", "%h1/pa set [Spieler] [Betrag]%r Setzt die Punkte eines Spielers");
		msg.put("help.4", "%h1/pa add [Spieler] [Betrag]%r Fügt einem Spieler Punkte hinzu");
		msg.put("help.5", "%h1/pa remove [Spieler] [Betrag]%r Entfernt Punkte von einem Spieler");
		msg.put("help.6", "%h1/pa vault%r Zeigt Informationen über den Vault-Status an");
		
		msg.put("yes", "Ja");
		msg.put("no", "Nein");
		
		msg.put("vault.1", "%h1Vault-Informationen:");
		msg.put("vault.2", "%h1Vault geladen: %r%v");
		msg.put("vault.3", "%h1Vault Version: %r%v");
		msg.put("vault.4", "%h1In Config aktiviert: %r%v");
		msg.put("vault.5", "%h1Verbindung hergestellt: %r%v");
		msg.put("vault.6", "%h1Vault Kontostand: %r%v");
		msg.put("vault.7", "%h1PointsAPI Kontostand: %r%v");
		msg.put("vault.8", "%h1Entfernen-Test erfolgreich: %r%v");
		msg.put("vault.9", "%h1Hinzufügen-Test erfolgreich: %r%v");
	}
	
	
	/**
	 * Builds the map only while it is empty and otherwise returns the filled map; the player
	 * argument is ignored.
	 */
	@Override
	public HashMap<String, String> getList(Player p) {
		if(msg.isEmpty()) {
			setup();
		}
		return msg;
	}

	/**
	 * Fallback text that carries the unknown key, so a missing translation is visible in chat.
	 */
	@Override
	public String getError(Player p, String key) {
		return "&7MELDE: &6" + key;
	}

}
