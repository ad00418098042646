// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ChunkGenerator {
    private final ResourceKey<Level> dimension;

    public ChunkGenerator(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public BiomeSource getBiomeSource() {
        return () -> {
            Set<Holder<Biome>> biomes = new LinkedHashSet<>();
            // Biomes come from a fixed list of names for each dimension rather than from a
            // configured biome source, and a name missing from the registry throws.
            for (String name : Biome.LAYOUT.get(dimension))
                biomes.add(BuiltInRegistries.BIOME.getHolder(ResourceLocation.withDefaultNamespace(name)).orElseThrow());
            return biomes;
        };
    }

    @FunctionalInterface
    public interface BiomeSource { Set<Holder<Biome>> possibleBiomes(); }
}
