// Host-only helper of the stand-in (no game class): starts a server with the mod, makes players and steps ticks.
package standin;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** One run: the mods loaded once per JVM, a server on a world folder, and the client joined as the first player. */
public final class Game {
    public static final String HOST = "Player";
    private final MinecraftServer server;
    private final java.util.Set<String> enabled = new java.util.LinkedHashSet<>();

    private Game(MinecraftServer server) { this.server = server; }

    /** Loads the mods, points the game folder at the world's parent and starts a server there; the host is the player named HOST. */
    public static Game start(Path world, String... optionalMods) {
        FMLPaths.setGameDir(world.toAbsolutePath().getParent());
        ModLoader.load(Dist.CLIENT);
        Minecraft.getInstance().gameDirectory = FMLPaths.GAMEDIR.get().toFile();
        Game game = new Game(new MinecraftServer(world, uuid(HOST)));
        for (String mod : optionalMods) game.enable(mod);
        game.server.start();
        return game;
    }

    /** Loads an optional mod's stand-in: Chronicles registers its profile attachment, the treasury its provider. */
    public void enable(String mod) {
        enabled.add(mod);
        ModList.get().setLoaded(mod, true);
        if (mod.equals("cronicasrp")) pt.cronicasrp.ModAttachments.PROFILE.get();
        if (mod.equals("kingdomtreasury")) {
            try { pt.crownledger.KingdomTreasury.register(); } catch (ReflectiveOperationException failed) { throw new IllegalStateException(failed); }
        }
    }

    /** Unloads it again; the treasury unregisters its provider if it still holds the place. */
    public void disable(String mod) {
        enabled.remove(mod);
        ModList.get().setLoaded(mod, false);
        if (mod.equals("kingdomtreasury")) {
            try { pt.crownledger.KingdomTreasury.unregister(); } catch (ReflectiveOperationException | RuntimeException gone) { /* already unregistered */ }
        }
    }

    public MinecraftServer server() { return server; }
    public Minecraft client() { return Minecraft.getInstance(); }

    /** The offline UUID of a player name, as a server in offline mode gives it. */
    public static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** Logs a player in at the world's spawn; the client joins as the first player to log in. */
    public ServerPlayer login(String name, boolean operator) {
        GameProfile profile = new GameProfile(uuid(name), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(0.5, 64, 0.5);
        if (operator) server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(player);
        if (client().player == null) client().join(server, player);
        return player;
    }

    public void logout(ServerPlayer player) {
        if (client().player != null && client().player.getUUID().equals(player.getUUID())) client().disconnect();
        server.getPlayerList().remove(player);
    }

    /** Runs a command line as the player. */
    public int command(ServerPlayer player, String line) { return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line); }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            if (client().player != null) client().tick();
        }
    }

    /** Logs everyone out, stops the server and saves. */
    public void stop() {
        if (client().player != null) client().disconnect();
        server.stopServer();
        for (String mod : java.util.List.copyOf(enabled)) disable(mod);
    }
}
