// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A named key; each press while no screen is open counts one click. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) { this.name = name; this.key = key; this.category = category; ALL.add(this); }

    public static void click(int keyCode) { for (KeyMapping mapping : ALL) if (mapping.key == keyCode) mapping.clickCount++; }

    public String getName() { return name; }
    public int getKey() { return key; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    public Component getTranslatedKeyMessage() {
        // Names only the letters and five keys, with any other key as unknown, where the game
        // names every keyboard key.
        String keyName = switch (key) {
            case 32 -> "space"; case 256 -> "escape"; case 257 -> "enter"; case 258 -> "tab"; case 259 -> "backspace";
            default -> key >= 65 && key <= 90 ? String.valueOf((char) (key + 32)) : "unknown";
        };
        return Component.translatable("key.keyboard." + keyName);
    }
}
