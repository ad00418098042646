// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.levelgen.structure;

public record StructureStart(Structure structure, BoundingBox box) {
    public static final StructureStart INVALID_START = new StructureStart(null, null);
    public boolean isValid() { return structure != null; }
}
