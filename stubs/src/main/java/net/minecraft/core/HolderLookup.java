// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.core;

public interface HolderLookup {
    /** What saved data and codecs get to look registries up. */
    interface Provider {
        <T> Registry<T> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key);
    }
}
