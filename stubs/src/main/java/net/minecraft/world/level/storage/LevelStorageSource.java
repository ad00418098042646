// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

public class LevelStorageSource {
    private LevelStorageSource() {}

    /** One world folder. */
    public static class LevelStorageAccess {
        private final Path folder;

        public LevelStorageAccess(Path folder) { this.folder = folder; }

        public Path getLevelPath(LevelResource resource) { return folder.resolve(resource.id()).normalize(); }

        /** Writes level.dat: {Data: {LevelName, generate_features, Player: host}}; a null host writes no Player. */
        public void saveDataTag(RegistryAccess registries, WorldData data, CompoundTag host) {
            // Only these keys and DataVersion are written, whereas the game stores the full world
            // data and keeps level.dat_old.
            CompoundTag values = new CompoundTag();
            values.putString("LevelName", data.getLevelName());
            values.putBoolean("generate_features", data.worldGenOptions().generateStructures());
            if (host != null) values.put("Player", host);
            NbtUtils.addCurrentDataVersion(values);
            CompoundTag root = new CompoundTag();
            root.put("Data", values);
            try {
                Files.createDirectories(folder);
                Path temp = Files.createTempFile(folder, "level", ".dat");
                NbtIo.writeCompressed(root, temp);
                Files.move(temp, getLevelPath(LevelResource.LEVEL_DATA_FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException failed) {
                // The game logs this failure rather than throwing.
                throw new UncheckedIOException(failed);
            }
        }
    }
}
