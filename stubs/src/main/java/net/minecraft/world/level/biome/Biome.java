// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The stand-in's fixed biomes. The overworld runs in bands 256 blocks wide along x: plains from
 * x 0, then forest, desert and ocean, repeating; the nether and the end are one biome each.
 */
public final class Biome {
    public static final Map<ResourceKey<Level>, List<String>> LAYOUT = Map.of(
            Level.OVERWORLD, List.of("plains", "forest", "desert", "ocean"),
            Level.NETHER, List.of("nether_wastes"),
            Level.END, List.of("the_end"));

    static {
        LAYOUT.values().stream().flatMap(List::stream).sorted()
                .forEach(name -> BuiltInRegistries.BIOME.register(ResourceLocation.withDefaultNamespace(name), new Biome()));
    }

    private Biome() {}

    public static void bootstrap() {}

    public static Holder<Biome> at(ResourceKey<Level> dimension, BlockPos pos) {
        List<String> names = LAYOUT.getOrDefault(dimension, LAYOUT.get(Level.OVERWORLD));
        String name = names.get(Math.floorMod(Math.floorDiv(pos.getX(), 256), names.size()));
        return BuiltInRegistries.BIOME.getHolder(ResourceLocation.withDefaultNamespace(name)).orElseThrow();
    }
}
