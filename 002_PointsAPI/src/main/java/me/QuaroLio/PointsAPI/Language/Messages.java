/*
 * Formats and sends prefixed chat messages in the player's client language. Each info, error and
 * success overload sends a player's message to that player and every other sender's message to the
 * console. Player text comes from getLanguage, which reads the client locale by reflection and
 * maps it to a registered Language; console text always uses the en_us default. manage then swaps
 * highlight markers for colour codes and fills %v values in order. The language registry is filled
 * lazily on first lookup, so callers need no explicit initialisation.
 */
package me.QuaroLio.PointsAPI.Language;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;

import me.QuaroLio.PointsAPI.PointsAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Messages {

    /**
     * Evaluated when the class loads, so PointsAPI.getInstance() must already return the plugin
     * before Messages is first used.
     */
    public static String prefix = PointsAPI.getInstance().getDescription().getName();
    /**
     * Default text colour; it follows the prefix and is put back wherever a template says %r.
     */
    public static ChatColor d = ChatColor.getByChar('7');

    /**
     * Maps a lowercase locale key, such as "de_de", to its Language; setup fills it.
     */
    private static HashMap<String, Language> languages = new HashMap<>();

    //INFO
    public static void info(CommandSender sender, String key, Object... values) {
        // A sender that is not a player gets nothing itself; the text goes to the server console
        // in the default language.
        if (sender instanceof Player) {
            info((Player) sender, key, values);
        } else {
            info(key, values);
        }
    }

    public static void info(Player p, String key, Object... values) {
        p.sendMessage("§7[§b" + prefix + "§7] " + d + manage(msg(p, key), values));
    }

    public static void info(String key, Object... values) {
        Bukkit.getConsoleSender().sendMessage("§7[§b" + prefix + "§7] " + d + manage(msg(key), values));
    }

    //ERROR
    public static void error(CommandSender sender, String key, Object... values) {
        if (sender instanceof Player) {
            error((Player) sender, key, values);
        } else {
            error(key, values);
        }
    }

    public static void error(Player p, String key, Object... values) {
        p.sendMessage("§7[§c" + prefix + "§7] " + d + manage(msg(p, key), values));
    }

    public static void error(String key, Object... values) {
        Bukkit.getConsoleSender().sendMessage("§7[§c" + prefix + "§7] " + d + manage(msg(key), values));
    }

    //SUCCESS
    public static void success(CommandSender sender, String key, Object... values) {
        if (sender instanceof Player) {
            success((Player) sender, key, values);
        } else {
            success(key, values);
        }
    }

    public static void success(Player p, String key, Object... values) {
        p.sendMessage("§7[§a" + prefix + "§7] " + d + manage(msg(p, key), values));
    }

    public static void success(String key, Object... values) {
        Bukkit.getConsoleSender().sendMessage("§7[§a" + prefix + "§7] " + d + manage(msg(key), values));
    }

    // Replaces highlight placeholders and fills %v with the given values in order
    private static String manage(String msg, Object... values) {
        // A missing template becomes a generic line rather than a NullPointerException further
        // down.
        if (msg == null) {
            msg = "There is an error!";
        }
        msg = msg.replace("%h1", "&6");
        msg = msg.replace("%h2", "&c");
        msg = msg.replace("%r", d + "");
        int i = 0;
        // Stops at whichever runs out first: extra values are ignored and unfilled %v stay
        // literal. For example, "%v v%v" with ("PointsAPI", "1.0") gives "PointsAPI v1.0".
        while (msg.contains("%v") && i < values.length) {
            // replaceFirst reads its replacement as regex syntax, so quoting keeps a value
            // containing $ or \ from being misread.
            msg = msg.replaceFirst("%v", Matcher.quoteReplacement(values[i] + ""));
            i++;
        }
        // Converts every '&' code, including those just inserted for %h1 and %h2, into Bukkit
        // colour codes.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    public static String msg(CommandSender sender, String key, Object... values) {
        if (sender instanceof Player) {
            return msg((Player) sender, key, values);
        } else {
            return msg(key, values);
        }
    }

    public static String msg(Player p, String key, Object... values) {
        setup();
        Language language = getLanguage(p);
        // Starts from the fallback and uses the template only if the key exists, so an unknown key
        // returns the language's report line.
        String message = language.getError(p, key);
        if (language.getList(p).containsKey(key)) {
            message = language.getList(p).get(key);
        }
        return manage(message, values);
    }

    public static String msg(String key, Object... values) {
        // An unknown key returns the translated fallback alone; the values are not applied.
        if (!getDefault().getList(null).containsKey(key)) {
            return ChatColor.translateAlternateColorCodes('&', getDefault().getError(null, key));
        }
        return manage(getDefault().getList(null).get(key), values);
    }

    private static void setup() {
        // Fills the map only while it is empty, so repeat calls are cheap. en_us and en_gb get
        // separate English objects.
        if (languages.isEmpty()) {
            languages.put("en_us", new English());
            languages.put("en_gb", new English());
            languages.put("de_de", new German());
        }
    }

    public static Language getLanguage(Player p) {
        setup();
        // An empty locale from a failed reflection read matches no key and falls through to the
        // default.
        String l = getLocale(p).toLowerCase();
        if (languages.containsKey(l)) {
            if (languages.get(l) == null) return getDefault();
            return languages.get(l);
        }
        return getDefault();
    }

    public static Language getLanguage(String key) {
        setup();
        // Case-insensitive, because every stored key is lowercase and the argument is lowercased
        // before lookup.
        if (languages.containsKey(key.toLowerCase())) {
            return languages.get(key.toLowerCase());
        }
        return getDefault();
    }

    public static String getKey(Language language) {
        // Compares by identity, so only an instance registered in the map matches; any other
        // object falls back to "en_us".
        for (String key : languages.keySet()) {
            if (language == languages.get(key)) {
                return key;
            }
        }
        return "en_us";
    }

    public static Language getDefault() {
        setup();
        return languages.get("en_us");
    }

    // Reads the client locale from the server-side player handle via reflection
    @SuppressWarnings({"rawtypes"})
    private static String getLocale(Player p) {
        Object handle = null;
        Field field = null;
        try {
            Method method = get("getHandle", p.getClass());
            handle = method.invoke(p, (Object[]) null);
        } catch (Exception ex) {
            return "";
        }
        try {
            @SuppressWarnings("rawtypes")
            Class c1 = handle.getClass();
            // getDeclaredField searches only the handle's own class, not its superclasses.
            field = c1.getDeclaredField("locale");
        } catch (NoSuchFieldException | SecurityException ex) {
            return "";
        }
        field.setAccessible(true);
        String language = "";
        try {
            language = (String) field.get(handle);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            return "";
        }
        return language;
    }

    /**
     * Returns the first method declared directly on clazz with that name, whatever its parameters,
     * or null when none matches.
     */
    private static Method get(String name, @SuppressWarnings("rawtypes") Class clazz) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

}
