/*
 * Lists the dragon module's chat messages, each with a key, a template text and a colour, and
 * turns them into Adventure components. Templates may hold {name} placeholders that component(Map)
 * or component(key, value, ...) fill by plain string replacement before the colour is applied.
 */
package com.Lanvitra.dragon.config;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public enum DragonMessage {

    NO_RIDE_PERMISSION("no-ride-permission", "Je hebt geen toestemming om draken te berijden!", NamedTextColor.RED),
    NO_JOYRIDE("no-joyride", "Deze draak behoort toe aan {owner}!", NamedTextColor.RED),
    NO_PERMISSION_COMMAND("no-permission-command", "Je hebt geen toestemming om dit commando te gebruiken!", NamedTextColor.RED),
    COMMAND_USAGE("command-usage", "Gebruik: /dragon <spawn|egg|locate|remove|reload>", NamedTextColor.GOLD),
    DRAGON_SPAWNED("dragon-spawned", "Draak succesvol gespawned!", NamedTextColor.GOLD),
    DRAGON_EGG_GIVEN("dragon-egg-given", "Je hebt een drakenei ontvangen!", NamedTextColor.GOLD),
    DRAGON_REMOVED_ONE("dragon-removed-one", "1 draak verwijderd!", NamedTextColor.GOLD),
    DRAGON_REMOVED_MANY("dragon-removed-many", "{count} draken verwijderd!", NamedTextColor.GOLD),
    NO_DRAGONS_FOUND("no-dragons-found", "Geen draken gevonden!", NamedTextColor.RED);

    private final String key;             // message key
    private final String template;        // default/raw text (supports {placeholders})
    private final NamedTextColor color;   // default color

    /**
     * Returns the same text as getTemplate.
     */
    public String getDefault() {
        return template;
    }

    public Component component() {
        return Component.text(template, color);
    }

    public Component component(Map<String, String> replacements) {
        // A null or empty map skips replacement and returns the raw template.
        if (replacements == null || replacements.isEmpty()) return component();
        String msg = template;
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            // Each "{key}" is replaced everywhere it occurs; for DRAGON_REMOVED_MANY with count
            // mapped to "3", the text becomes "3 draken verwijderd!". Placeholders with no map
            // entry stay literal, and a null value is written as "null".
            msg = msg.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return Component.text(msg, color);
    }

    public Component component(Object... kv) {
        if (kv == null || kv.length == 0) return component();
        // Arguments are read as key/value pairs, so an odd count throws IllegalArgumentException;
        // (kv.length & 1) is 1 exactly when the length is odd.
        if ((kv.length & 1) == 1) throw new IllegalArgumentException("component() expects even number of arguments: key, value, ...");
        String msg = template;
        for (int i = 0; i < kv.length; i += 2) {
            // Keys and values pass through String.valueOf, so component("count", 3) fills {count}
            // with "3".
            String k = String.valueOf(kv[i]);
            String v = String.valueOf(kv[i + 1]);
            msg = msg.replace("{" + k + "}", v);
        }
        return Component.text(msg, color);
    }

    public String getKey() {
        return key;
    }

    public String getTemplate() {
        return template;
    }

    public NamedTextColor getColor() {
        return color;
    }

    DragonMessage(final String key, final String template, final NamedTextColor color) {
        this.key = key;
        this.template = template;
        this.color = color;
    }
}
