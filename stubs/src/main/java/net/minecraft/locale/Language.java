// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import standin.Resources;

/** English translations: every assets/<namespace>/lang/en_us.json on the classpath. */
public final class Language {
    private static Map<String, String> table;

    private Language() {}

    private static synchronized Map<String, String> table() {
        if (table != null) return table;
        Map<String, String> values = new HashMap<>();
        // Only English is loaded, whatever language is selected, and a key found twice keeps its
        // first value.
        Resources.byNamespace("assets").forEach((namespace, files) -> {
            var file = files.get("lang/en_us.json");
            if (file != null) JsonParser.parseString(Resources.read(file)).getAsJsonObject().entrySet()
                    .forEach(e -> values.putIfAbsent(e.getKey(), e.getValue().getAsString()));
        });
        return table = values;
    }

    public static boolean has(String key) { return table().containsKey(key); }
    public static String get(String key, String fallback) { return table().getOrDefault(key, fallback); }
}
