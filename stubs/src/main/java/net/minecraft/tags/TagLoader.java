// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import standin.Resources;

/** Loads data/<namespace>/tags/<registry>/**.json into every registry; a tag may name other tags with #. */
public final class TagLoader {
    private TagLoader() {}

    public static void loadAll(ResourceManager manager) {
        BuiltInRegistries.REGISTRIES.values().forEach(registry -> load(manager, registry));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void load(ResourceManager manager, Registry<T> registry) {
        String folder = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, List<JsonElement>> files = new LinkedHashMap<>();
        manager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((id, url) -> {
            String path = id.getPath();
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
            List<JsonElement> values = new ArrayList<>();
            JsonParser.parseString(Resources.read(url)).getAsJsonObject().getAsJsonArray("values").forEach(values::add);
            // One file per tag name: unlike the game, files with the same name from several packs
            // are not merged, and replace is never read.
            files.put(name, values);
        });
        Map<ResourceLocation, Set<Holder<T>>> resolved = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (ResourceLocation name : files.keySet())
            tags.put(TagKey.create((net.minecraft.resources.ResourceKey) registry.key(), name), List.copyOf(resolve(name, files, registry, resolved, new LinkedHashSet<>())));
        registry.bindTags(tags);
    }

    private static <T> Set<Holder<T>> resolve(ResourceLocation name, Map<ResourceLocation, List<JsonElement>> files, Registry<T> registry,
                                              Map<ResourceLocation, Set<Holder<T>>> resolved, Set<ResourceLocation> visiting) {
        if (resolved.containsKey(name)) return resolved.get(name);
        if (!visiting.add(name)) throw new IllegalStateException("Tag cycle at " + name);
        Set<Holder<T>> values = new LinkedHashSet<>();
        // A missing required entry throws here, where the game logs an error and leaves only that
        // tag out.
        for (JsonElement element : files.getOrDefault(name, List.of())) {
            boolean required = !element.isJsonObject() || !element.getAsJsonObject().has("required") || element.getAsJsonObject().get("required").getAsBoolean();
            String entry = element.isJsonObject() ? element.getAsJsonObject().get("id").getAsString() : element.getAsString();
            if (entry.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.parse(entry.substring(1));
                if (files.containsKey(tag)) values.addAll(resolve(tag, files, registry, resolved, visiting));
                else if (required) throw new IllegalStateException("Missing tag " + entry + " in " + name);
            } else {
                var holder = registry.getHolder(ResourceLocation.parse(entry));
                if (holder.isPresent()) values.add(holder.get());
                else if (required) throw new IllegalStateException("Missing element " + entry + " in tag " + name);
            }
        }
        visiting.remove(name);
        resolved.put(name, values);
        return values;
    }
}
