// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.storage;

public class WorldData {
    private final WorldOptions options;

    public WorldData(boolean generateStructures) { this.options = new WorldOptions(generateStructures); }

    public WorldOptions worldGenOptions() { return options; }
    public String getLevelName() { return "world"; }

    public record WorldOptions(boolean generateStructures) {}
}
