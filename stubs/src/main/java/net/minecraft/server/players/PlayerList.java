// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players online, and their files in <world>/playerdata/<uuid>.dat. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Set<UUID> operators = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Operators have permission level 4; other players 0. */
    public void op(com.mojang.authlib.GameProfile profile) { operators.add(profile.getId()); }
    public boolean isOp(com.mojang.authlib.GameProfile profile) { return operators.contains(profile.getId()); }

    /**
     * A copy, unlike the game, which returns its live list; changes to the result never reach the
     * online players.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public ServerPlayer getPlayer(UUID id) { return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null); }

    /** Loads the player's saved data (for the single-player host, from level.dat first), adds the player and posts the login. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = load(player);
        if (saved != null) player.load(saved);
        new net.minecraft.server.network.ServerGamePacketListenerImpl(player);
        players.add(player);
        player.level().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private CompoundTag load(ServerPlayer player) {
        try {
            if (server.isSingleplayerOwner(player.getGameProfile())) {
                Path level = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
                if (Files.exists(level)) {
                    CompoundTag host = NbtIo.readCompressed(level, NbtAccounter.unlimitedHeap()).getCompound("Data");
                    if (host.contains("Player")) return host.getCompound("Player");
                }
            }
            Path file = file(player);
            return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        } catch (IOException failed) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Failed to load player data for {}", player.getGameProfile().getName(), failed);
            return null;
        }
    }

    private Path file(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat"); }

    /** Writes the player's file through a temporary file. */
    protected void save(ServerPlayer player) {
        try {
            Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            Files.createDirectories(folder);
            Path temp = Files.createTempFile(folder, player.getUUID() + "-", ".dat");
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), temp);
            // The old file is replaced outright, unlike the game's storage, which keeps the
            // previous file as a .dat_old backup.
            Files.move(temp, file(player), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Failed to save player data for {}", player.getGameProfile().getName(), failed);
        }
    }

    /** Posts the logout, saves the player and takes the player out of the world. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.discard();
        if (player.connection != null) player.connection.disconnect();
    }

    public void saveAll() { players.forEach(this::save); }

    /** The single-player host's data, which also goes into level.dat. */
    public CompoundTag getSingleplayerData() {
        return players.stream().filter(p -> server.isSingleplayerOwner(p.getGameProfile())).findFirst()
                .map(p -> p.saveWithoutId(new CompoundTag())).orElse(null);
    }
}
