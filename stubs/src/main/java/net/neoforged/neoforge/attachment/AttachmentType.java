// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Data a mod attaches to an entity, with its default value; a type with a codec is saved with the entity under its name. */
public final class AttachmentType<T> {
    private static final Map<String, AttachmentType<?>> NAMED = new ConcurrentHashMap<>();
    private final Supplier<T> defaultValue;
    private final Codec<T> codec;
    private final String name;

    private AttachmentType(Supplier<T> defaultValue, Codec<T> codec, String name) { this.defaultValue = defaultValue; this.codec = codec; this.name = name; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    /** The type registered under this name, or null. */
    public static AttachmentType<?> named(String name) { return NAMED.get(name); }

    public T create() { return defaultValue.get(); }
    public Codec<T> codec() { return codec; }
    public String name() { return name; }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }
        public Builder<T> serialize(Codec<T> value) { codec = value; return this; }
        /** Builds the type and registers it under its name, as the game's attachment registry does. */
        public AttachmentType<T> build(String name) {
            AttachmentType<T> type = new AttachmentType<>(defaultValue, codec, name);
            NAMED.put(name, type);
            return type;
        }
    }
}
