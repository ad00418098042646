// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/** The vanilla blocks the stand-in world holds. */
public final class Blocks {
    /**
     * None of these set a sound, so every block sounds like stone, and logs, sand and spawners
     * lack the game's own block classes.
     */
    public static final Block AIR = register("air", Block::new, Properties.of().air().replaceable().noCollission());
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5f).requiresCorrectToolForDrops());
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(0.5f));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(0.6f));
    public static final Block SHORT_GRASS = register("short_grass", Block::new, Properties.of().replaceable().noCollission());
    /**
     * Water is a plain block here, with no fluid or flow, unlike the game's liquid block.
     */
    public static final Block WATER = register("water", Block::new, Properties.of().replaceable().noCollission());
    public static final Block OAK_LOG = register("oak_log", Block::new, Properties.of().strength(2.0f));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(2.0f));
    public static final Block COAL_ORE = register("coal_ore", Block::new, Properties.of().strength(3.0f).requiresCorrectToolForDrops());
    public static final Block IRON_ORE = register("iron_ore", Block::new, Properties.of().strength(3.0f).requiresCorrectToolForDrops());
    public static final Block COPPER_ORE = register("copper_ore", Block::new, Properties.of().strength(3.0f).requiresCorrectToolForDrops());
    public static final Block SAND = register("sand", Block::new, Properties.of().strength(0.5f));
    public static final Block PUMPKIN = register("pumpkin", Block::new, Properties.of().strength(1.0f));
    public static final Block MELON = register("melon", Block::new, Properties.of().strength(1.0f));
    public static final Block WHEAT = register("wheat", CropBlock::new, Properties.of().noCollission());
    public static final Block CARROTS = register("carrots", CropBlock::new, Properties.of().noCollission());
    public static final Block POTATOES = register("potatoes", CropBlock::new, Properties.of().noCollission());
    public static final Block SPAWNER = register("spawner", Block::new, Properties.of().strength(5.0f));

    private Blocks() {}

    public static void bootstrap() {}

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        Block block = factory.apply(properties);
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
        return block;
    }
}
