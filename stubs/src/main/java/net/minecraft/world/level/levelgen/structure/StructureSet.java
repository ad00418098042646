// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;

public record StructureSet(List<StructureSelectionEntry> structures) {
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {}
}
