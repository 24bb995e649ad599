package me.QuaroLio.PointsAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired by setPoints(Player, int) before the new value is taken. A listener that cancels it keeps
 * the old value.
 */
public class PointsChangeEvent extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();
	private final Player player;
	private final int points;
	private boolean cancelled;
	
	public PointsChangeEvent(Player player, int points){
		this.player = player;
		this.points = points;
	}
	
	public Player getPlayer(){
		return player;
	}
	
	public int getPoints(){
		return points;
	}
	
	public boolean isCancelled(){
		return cancelled;
	}
	
	public void setCancelled(boolean cancelled){
		this.cancelled = cancelled;
	}
	
	public HandlerList getHandlers(){
		return handlers;
	}
	
	public static HandlerList getHandlerList(){
		return handlers;
	}
}
