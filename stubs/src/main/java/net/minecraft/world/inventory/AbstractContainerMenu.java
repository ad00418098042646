// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.inventory;

/** A player's open menu; broadcastChanges sends slot changes to the client, here only counted. */
public class AbstractContainerMenu {
    private int broadcasts;
    public void broadcastChanges() { broadcasts++; }
    public int broadcasts() { return broadcasts; }
}
