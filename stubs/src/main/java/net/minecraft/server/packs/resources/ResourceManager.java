// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import standin.Resources;

/** The server's data: every data/<namespace>/** file on the classpath. */
public interface ResourceManager {
    ResourceManager CLASSPATH = new ResourceManager() {};

    /** The files under data/<namespace>/<folder>/, named <namespace>:<path below data/<namespace>/>. */
    default Map<ResourceLocation, URL> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, URL> found = new LinkedHashMap<>();
        Resources.byNamespace("data").forEach((namespace, files) -> files.forEach((path, url) -> {
            if (!path.startsWith(folder + "/")) return;
            ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + path);
            if (id != null && filter.test(id)) found.put(id, url);
        }));
        return found;
    }
}
