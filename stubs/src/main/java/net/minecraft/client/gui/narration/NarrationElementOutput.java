// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a widget says what it is, for the screen reader. */
public interface NarrationElementOutput {
    void add(String kind, Component text);
}
