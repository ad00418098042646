// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    /** Every registry of the stand-in by its name, world generation and damage types included. */
    public static final Map<ResourceLocation, Registry<?>> REGISTRIES = new LinkedHashMap<>();
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.item.Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig");
    /**
     * Biomes, structures and damage types are data-driven registries in the game, reached through
     * RegistryAccess; here they are built-in ones, filled when this class loads.
     */
    public static final Registry<net.minecraft.world.level.biome.Biome> BIOME = add(Registries.BIOME, null);
    public static final Registry<net.minecraft.world.level.levelgen.structure.Structure> STRUCTURE = add(Registries.STRUCTURE, null);
    public static final Registry<net.minecraft.world.damagesource.DamageType> DAMAGE_TYPE = add(Registries.DAMAGE_TYPE, null);

    static {
        // The vanilla content registers itself when its holder classes load.
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        net.minecraft.world.entity.EntityType.bootstrap();
        net.minecraft.world.damagesource.DamageTypes.bootstrap();
        net.minecraft.world.level.biome.Biome.bootstrap();
        net.minecraft.world.level.StructureManager.bootstrap();
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultName) {
        Registry<T> registry = new Registry<>(key, defaultName == null ? null : ResourceLocation.withDefaultNamespace(defaultName));
        REGISTRIES.put(key.location(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) { return (Registry<T>) REGISTRIES.get(key.location()); }
}
