// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items of the stand-in: one for each block that has one, and the loose items below. */
public final class Items {
    /**
     * Air is a BlockItem here; in the game it is an AirItem, which is not a BlockItem.
     */
    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS);
    public static final Item COAL_ORE = block("coal_ore", Blocks.COAL_ORE);
    public static final Item IRON_ORE = block("iron_ore", Blocks.IRON_ORE);
    public static final Item COPPER_ORE = block("copper_ore", Blocks.COPPER_ORE);
    public static final Item SAND = block("sand", Blocks.SAND);
    public static final Item PUMPKIN = block("pumpkin", Blocks.PUMPKIN);
    public static final Item MELON = block("melon", Blocks.MELON);
    /**
     * Seeds, carrot and potato take their name from their crop block here; in the game they keep
     * their own item key.
     */
    public static final Item WHEAT_SEEDS = block("wheat_seeds", Blocks.WHEAT);
    public static final Item CARROT = block("carrot", Blocks.CARROTS);
    public static final Item POTATO = block("potato", Blocks.POTATOES);
    /**
     * Loose items carry only a stack size, without the food, tool and durability components the
     * game gives some of them.
     */
    public static final Item EMERALD = item("emerald", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item COAL = item("coal", 64);
    public static final Item RAW_IRON = item("raw_iron", 64);
    public static final Item WHEAT = item("wheat", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item MELON_SLICE = item("melon_slice", 64);
    public static final Item COD = item("cod", 64);
    public static final Item SALMON = item("salmon", 64);
    public static final Item TROPICAL_FISH = item("tropical_fish", 64);
    public static final Item PUFFERFISH = item("pufferfish", 64);
    public static final Item NAME_TAG = item("name_tag", 64);
    public static final Item SADDLE = item("saddle", 1);
    public static final Item NAUTILUS_SHELL = item("nautilus_shell", 64);
    public static final Item ROTTEN_FLESH = item("rotten_flesh", 64);
    public static final Item BONE = item("bone", 64);
    public static final Item STRING = item("string", 64);
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", 1);
    public static final Item STONE_PICKAXE = item("stone_pickaxe", 1);
    public static final Item IRON_PICKAXE = item("iron_pickaxe", 1);
    public static final Item FISHING_ROD = item("fishing_rod", 1);
    public static final Item BOW = item("bow", 1);
    public static final Item ARROW = item("arrow", 64);

    private Items() {}

    public static void bootstrap() {}

    private static Item block(String name, Block block) {
        Item item = new BlockItem(block, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }

    private static Item item(String name, int stack) {
        Item item = new Item(new Item.Properties().stacksTo(stack));
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }
}
