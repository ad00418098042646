// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The advancements the stand-in knows: adventuring time over its biomes, and the structure finds. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        add("adventure/adventuring_time", BuiltInRegistries.BIOME.keySet().stream().map(ResourceLocation::toString).toList());
        add("nether/find_fortress", List.of("fortress"));
        add("end/find_end_city", List.of("in_city"));
        add("nether/find_bastion", List.of("bastion"));
    }

    private void add(String path, List<String> criteria) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        advancements.put(id, new AdvancementHolder(id, criteria));
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
