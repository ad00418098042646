// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Objects;

import net.minecraft.locale.Language;

/** A chat text: literal, or a translation key with arguments resolved through the loaded en_us.json files. */
public class Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;

    private Component(String text, String key, String fallback, Object[] args) {
        this.text = text; this.key = key; this.fallback = fallback; this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null, null, new Object[0]); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, null, args); }
    public static Component translatableWithFallback(String key, String fallback, Object... args) { return new Component(null, key, fallback, args); }
    public static Component empty() { return literal(""); }

    public String getKey() { return key; }

    public String getString() {
        if (key == null) return text;
        String format = Language.get(key, fallback == null ? key : fallback);
        Object[] values = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        // String.format takes any Java specifier, where Minecraft's translations accept only %s,
        // %n$s and %%, so a format such as %S renders here but shows raw there.
        try { return String.format(format, values); } catch (IllegalFormatException invalid) { return format; }
    }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object other) {
        return other instanceof Component c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Objects.equals(fallback, c.fallback) && Arrays.equals(args, c.args);
    }
    @Override public int hashCode() { return Objects.hash(text, key, fallback, Arrays.hashCode(args)); }
}
