// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {}
    public static boolean exists(String key) { return Language.has(key); }
    public static String get(String key, Object... args) { return Component.translatable(key, args).getString(); }
}
