// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data in <world>/data/<name>.dat as gzip NBT {data: …, DataVersion: n}. */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    /** Loads the file when it reads; a missing or unreadable file counts as not loaded, so the constructor runs. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T loaded = null;
        Path file = folder.resolve(name + ".dat");
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                loaded = factory.deserializer().apply(root.getCompound("data"), RegistryAccess.INSTANCE);
            } catch (IOException | RuntimeException failed) {
                org.slf4j.LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, failed);
            }
        }
        if (loaded == null) {
            loaded = factory.constructor().get();
            // The game does not mark new data dirty, but this stub does, so save writes it even if
            // it never changes.
            loaded.setDirty();
        }
        cache.put(name, loaded);
        return loaded;
    }

    /** Writes every dirty entry. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), RegistryAccess.INSTANCE));
            NbtUtils.addCurrentDataVersion(root);
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(root, folder.resolve(name + ".dat"));
                data.setDirty(false);
            } catch (IOException failed) {
                org.slf4j.LoggerFactory.getLogger(DimensionDataStorage.class).error("Could not save data {}", name, failed);
            }
        });
    }
}
