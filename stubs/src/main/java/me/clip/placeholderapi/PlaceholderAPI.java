// Stand-in for PlaceholderAPI: replaces %player_name%, and %<id>_<rest>% for the ids registered here;
// any other placeholder, or one its expansion answers null to, is left as typed.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");
    private static final Map<String, BiFunction<Player, String, String>> EXPANSIONS = new ConcurrentHashMap<>();

    static {
        register("player", (player, rest) -> rest.equals("name") ? player.getName() : null);
    }

    private PlaceholderAPI() {}

    /** Registers an expansion: it gets the player and what follows "<id>_" in the placeholder. */
    public static void register(String id, BiFunction<Player, String, String> expansion) {
        EXPANSIONS.put(id, expansion);
    }

    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            BiFunction<Player, String, String> expansion = EXPANSIONS.get(matcher.group(1));
            String value = expansion == null ? null : expansion.apply(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
