// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** Runs over the server's data when datapacks load. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager, ProfilerFiller profiler);
}
