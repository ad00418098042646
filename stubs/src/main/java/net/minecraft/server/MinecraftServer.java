// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server of one world folder. Its thread is the one that made it; start loads the datapacks
 * and commands, each tick runs the levels and posts ServerTickEvent.Post, stop saves everything.
 */
public class MinecraftServer {
    public static final int AUTOSAVE_INTERVAL = 6000;
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final WorldData worldData = new WorldData(true);
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final UUID singleplayerHost;
    private ServerAdvancementManager advancements;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path world, UUID singleplayerHost) {
        this.storageSource = new LevelStorageSource.LevelStorageAccess(world);
        this.singleplayerHost = singleplayerHost;
        for (ResourceKey<Level> dimension : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            Path data = dimension == Level.OVERWORLD ? world.resolve("data")
                    : world.resolve(dimension == Level.NETHER ? "DIM-1" : "DIM1").resolve("data");
            levels.put(dimension, new ServerLevel(this, dimension, new DimensionDataStorage(data)));
        }
    }

    /** Loads datapacks (tags first, then each reload listener) and registers the commands. */
    public void start() {
        // Posts none of NeoForge's server lifecycle events such as ServerStartingEvent or
        // ServerStartedEvent.
        running = true;
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        TagLoader.loadAll(ResourceManager.CLASSPATH);
        for (PreparableReloadListener listener : reload.getListeners()) listener.reload(ResourceManager.CLASSPATH, ProfilerFiller.EMPTY);
        advancements = new ServerAdvancementManager();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public boolean isRunning() { return running; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void tickServer() {
        tickCount++;
        runAllTasks();
        levels.values().forEach(ServerLevel::tick);
        // Only the Post event is posted; a NeoForge server also posts ServerTickEvent.Pre before
        // the levels tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveEverything();
    }

    /** Runs the task now on the server thread, else at the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }

    private void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    /** Player files, saved data and level.dat (with the single-player host's data). */
    public void saveEverything() {
        playerList.saveAll();
        levels.values().forEach(level -> level.getDataStorage().save());
        storageSource.saveDataTag(registryAccess(), worldData, playerList.getSingleplayerData());
    }

    /** Logs every player out, saves, and posts ServerStoppedEvent. */
    public void stopServer() {
        // Posts no ServerStoppingEvent, which NeoForge posts before a server shuts down.
        playerList.getPlayers().forEach(playerList::remove);
        saveEverything();
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public WorldData getWorldData() { return worldData; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Commands getCommands() { return commands; }
    public boolean isSingleplayerOwner(GameProfile profile) { return profile.getId().equals(singleplayerHost); }
    /**
     * Every op gets level 4 here; Minecraft returns the level stored in the player's ops entry.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }
}
