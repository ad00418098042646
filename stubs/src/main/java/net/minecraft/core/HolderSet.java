// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    public HolderSet(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

    @SafeVarargs public static <T> HolderSet<T> direct(Holder<T>... holders) { return new HolderSet<>(List.of(holders)); }

    public int size() { return contents.size(); }
    public Stream<Holder<T>> stream() { return contents.stream(); }
    public boolean contains(Holder<T> holder) { return contents.contains(holder); }
    @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }

    public static final class Named<T> extends HolderSet<T> {
        private final TagKey<T> key;
        public Named(TagKey<T> key, List<Holder<T>> contents) { super(contents); this.key = key; }
        public TagKey<T> key() { return key; }
    }
}
