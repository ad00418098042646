// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = paused -> 1.0f;
    float getGameTimeDeltaPartialTick(boolean paused);
}
