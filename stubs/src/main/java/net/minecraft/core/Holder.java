// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;
    final Set<TagKey<T>> tags = new HashSet<>();

    public Holder(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

    /**
     * Unlike the game, a direct holder here is this same class, with null key.
     */
    public static <T> Holder<T> direct(T value) { return new Holder<>(null, value); }

    public T value() { return value; }
    public ResourceKey<T> key() { return key; }
    public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
    public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    @Override public String toString() { return "Holder[" + key + "]"; }
}
