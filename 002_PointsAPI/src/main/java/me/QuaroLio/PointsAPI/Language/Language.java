/*
 * Contract for a message language: a display name, a key-to-template map, fallback text for
 * unknown keys, and setup to fill the map.
 */
package me.QuaroLio.PointsAPI.Language;

import java.util.HashMap;

import org.bukkit.entity.Player;

public interface Language {

    public String getName(Player p);

    public HashMap<String, String> getList(Player p);

    public String getError(Player p, String key);

    public void setup();

}
