// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A block's drops from data/<namespace>/loot_table/blocks/<name>.json: item entries, with the
 * block_state_property and survives_explosion conditions. A block without a table drops its own item.
 */
public final class LootTable {
    private LootTable() {}

    public static List<ItemStack> blockDrops(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        URL file = Thread.currentThread().getContextClassLoader().getResource("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        List<ItemStack> drops = new ArrayList<>();
        // With no table file this stub drops the block's own item, whereas the game drops nothing.
        if (file == null) {
            if (state.getBlock().asItem() != Items.AIR) drops.add(new ItemStack(state.getBlock().asItem()));
            return drops;
        }
        JsonObject table = JsonParser.parseString(standin.Resources.read(file)).getAsJsonObject();
        // Rolls and functions are ignored and one stack is added for every passing entry, whereas
        // the game rolls each pool and picks one weighted entry per roll.
        for (JsonElement pool : table.getAsJsonArray("pools")) {
            if (!passes(pool.getAsJsonObject(), state)) continue;
            for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                JsonObject item = entry.getAsJsonObject();
                if (!item.get("type").getAsString().equals("minecraft:item")) throw new IllegalStateException("Unsupported loot entry " + item.get("type"));
                if (passes(item, state)) drops.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.get("name").getAsString()))));
            }
        }
        return drops;
    }

    private static boolean passes(JsonObject holder, BlockState state) {
        if (!holder.has("conditions")) return true;
        for (JsonElement element : holder.getAsJsonArray("conditions")) {
            JsonObject condition = element.getAsJsonObject();
            switch (condition.get("condition").getAsString()) {
                // This condition always passes here, as it does in the game only when no explosion
                // is involved.
                case "minecraft:survives_explosion" -> { }
                case "minecraft:block_state_property" -> {
                    if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(condition.get("block").getAsString())) return false;
                    for (var wanted : condition.getAsJsonObject("properties").entrySet()) {
                        Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(wanted.getKey())).findFirst().orElse(null);
                        if (property == null || !name(property, state).equals(wanted.getValue().getAsString())) return false;
                    }
                }
                default -> throw new IllegalStateException("Unsupported loot condition " + condition.get("condition"));
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String name(Property<T> property, BlockState state) { return property.getName(state.getValue(property)); }
}
