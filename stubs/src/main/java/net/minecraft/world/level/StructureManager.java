// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The stand-in's fixed structures: each stands once, in a box of its dimension. A village in the
 * plains at x 64..111, z 64..111; a desert pyramid at x 576..597, z 0..21; a fortress in the
 * nether and an end city in the end at x 0..63, z 0..63.
 */
public class StructureManager {
    public record Placement(String id, ResourceKey<Level> dimension, BoundingBox box, List<String> biomes) {}

    public static final List<Placement> PLACEMENTS = List.of(
            new Placement("village_plains", Level.OVERWORLD, new BoundingBox(64, -64, 64, 111, 319, 111), List.of("plains")),
            new Placement("desert_pyramid", Level.OVERWORLD, new BoundingBox(576, -64, 0, 597, 319, 21), List.of("desert")),
            new Placement("fortress", Level.NETHER, new BoundingBox(0, -64, 0, 63, 319, 63), List.of("nether_wastes")),
            new Placement("end_city", Level.END, new BoundingBox(0, -64, 0, 63, 319, 63), List.of("the_end")));

    static {
        for (Placement placement : PLACEMENTS) {
            var biomes = placement.biomes().stream().map(b -> BuiltInRegistries.BIOME.getHolder(ResourceLocation.withDefaultNamespace(b)).orElseThrow()).toList();
            BuiltInRegistries.STRUCTURE.register(ResourceLocation.withDefaultNamespace(placement.id()), new Structure(new HolderSet<>(biomes)));
        }
    }

    public static void bootstrap() {}

    private final ResourceKey<Level> dimension;

    public StructureManager(ResourceKey<Level> dimension) { this.dimension = dimension; }

    /** The structures whose box holds the position, each with the chunk positions it covers. */
    public Map<Structure, Set<Long>> getAllStructuresAt(BlockPos pos) {
        Map<Structure, Set<Long>> result = new LinkedHashMap<>();
        for (Placement placement : PLACEMENTS)
            if (placement.dimension() == dimension && placement.box().isInside(pos))
                result.put(structure(placement), Set.of((long) (pos.getX() >> 4) << 32 | (pos.getZ() >> 4) & 0xFFFFFFFFL));
        return result;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (Placement placement : PLACEMENTS)
            if (placement.dimension() == dimension && structure(placement) == structure && placement.box().isInside(pos))
                return new StructureStart(structure, placement.box());
        return StructureStart.INVALID_START;
    }

    static Structure structure(Placement placement) { return BuiltInRegistries.STRUCTURE.get(ResourceLocation.withDefaultNamespace(placement.id())); }
}
