// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry of named values with tags; a defaulted one answers its default for unknown names. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder<T>> byName = new LinkedHashMap<>();
    private final Map<T, Holder<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Accepts registrations at any time; the game's registries throw once they are frozen.
     */
    public Holder<T> register(ResourceLocation name, T value) {
        if (byName.containsKey(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + key.location());
        @SuppressWarnings({"unchecked", "rawtypes"})
        Holder<T> holder = new Holder<>(ResourceKey.create((ResourceKey) key, name), value);
        byName.put(name, holder);
        byValue.put(value, holder);
        return holder;
    }

    public boolean containsKey(ResourceLocation name) { return byName.containsKey(name); }
    public T get(ResourceLocation name) {
        Holder<T> holder = byName.get(name);
        if (holder == null && defaultKey != null) holder = byName.get(defaultKey);
        return holder == null ? null : holder.value();
    }
    public T get(ResourceKey<T> key) { return get(key.location()); }
    public ResourceLocation getKey(T value) {
        Holder<T> holder = byValue.get(value);
        return holder != null ? holder.unwrapKey().orElseThrow().location() : defaultKey;
    }
    public Optional<Holder<T>> getHolder(ResourceLocation name) { return Optional.ofNullable(byName.get(name)); }
    /**
     * Gives null for an unregistered value; the game's registry wraps such a value in a direct
     * holder instead.
     */
    public Holder<T> wrapAsHolder(T value) { return byValue.get(value); }
    public Set<ResourceLocation> keySet() { return byName.keySet(); }
    public Stream<T> stream() { return byName.values().stream().map(Holder::value); }
    public Stream<Holder<T>> holders() { return byName.values().stream(); }
    @Override public java.util.Iterator<T> iterator() { return stream().iterator(); }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    /** Replaces every tag of this registry, as a datapack reload does. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> values) {
        tags.clear();
        byName.values().forEach(h -> h.tags.clear());
        values.forEach((tag, holders) -> {
            tags.put(tag, new HolderSet.Named<>(tag, holders));
            holders.forEach(h -> h.tags.add(tag));
        });
    }
}
