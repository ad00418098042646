// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public final class LayeredDraw {
    private LayeredDraw() {}

    @FunctionalInterface
    public interface Layer { void render(GuiGraphics graphics, DeltaTracker delta); }
}
