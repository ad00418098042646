// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a dimension can generate: one set for each of its fixed structures. */
public class ChunkGeneratorStructureState {
    private final ResourceKey<Level> dimension;

    public ChunkGeneratorStructureState(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return StructureManager.PLACEMENTS.stream().filter(p -> p.dimension() == dimension)
                .map(p -> Holder.direct(new StructureSet(List.of(new StructureSet.StructureSelectionEntry(
                        BuiltInRegistries.STRUCTURE.getHolder(ResourceLocation.withDefaultNamespace(p.id())).orElseThrow(), 1)))))
                .toList();
    }
}
