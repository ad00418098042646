// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.util;

/** One line of text, as Font.split makes it. */
public record FormattedCharSequence(String text) {}
