// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import standin.Resources;

/** Reads every data/<namespace>/<directory>/**.json, named by its path without .json, and hands them to apply. */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) { this.gson = gson; this.directory = directory; }

    /**
     * Reads and applies on the calling thread in one step, unlike the game, which prepares in the
     * background and applies later on the server thread.
     */
    @Override public void reload(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> input = new TreeMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, url) -> {
            String path = id.getPath();
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.substring(directory.length() + 1, path.length() - 5));
            try {
                input.put(name, JsonParser.parseString(Resources.read(url)));
            } catch (RuntimeException invalid) {
                org.slf4j.LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", name, id, invalid);
            }
        });
        apply(input, manager, profiler);
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller profiler);
}
