// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private record Scheduled(BlockPos pos, Block block, long due, long order) {}

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structures;
    private final ServerChunkCache chunkSource;
    private final List<Scheduled> scheduled = new ArrayList<>();
    /**
     * Seeded with 0, so block ticks see the same random sequence each run, unlike the game's
     * unseeded level random.
     */
    private final RandomSource random = RandomSource.create(0L);
    private long gameTime;
    private long order;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
        this.structures = new StructureManager(dimension);
        this.chunkSource = new ServerChunkCache(new ChunkGenerator(dimension), new ChunkGeneratorStructureState(dimension));
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureManager structureManager() { return structures; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public List<ServerPlayer> players() { return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList(); }

    /** One tick is kept for each position and block: a second one for the same pair keeps the earlier time. */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        long due = gameTime + delay;
        Scheduled existing = scheduled.stream().filter(s -> s.pos.equals(at) && s.block == block).findFirst().orElse(null);
        if (existing != null && existing.due <= due) return;
        scheduled.remove(existing);
        scheduled.add(new Scheduled(at, block, due, order++));
    }

    /** Runs the block ticks that are due, in order, for blocks that still stand in loaded chunks. */
    public void tick() {
        gameTime++;
        List<Scheduled> due = scheduled.stream().filter(s -> s.due <= gameTime).sorted(Comparator.comparingLong(Scheduled::due).thenComparingLong(Scheduled::order)).toList();
        scheduled.removeAll(due);
        for (Scheduled tick : due) {
            if (!hasChunkAt(tick.pos)) { scheduled.add(new Scheduled(tick.pos, tick.block, gameTime + 1, order++)); continue; }
            var state = getBlockState(tick.pos);
            if (state.is(tick.block)) state.tick(this, tick.pos, random);
        }
    }

    /**
     * Only holds the generator and its structure state, unlike the game's chunk cache, which also
     * loads and keeps chunks.
     */
    public static final class ServerChunkCache {
        private final ChunkGenerator generator;
        private final ChunkGeneratorStructureState state;
        ServerChunkCache(ChunkGenerator generator, ChunkGeneratorStructureState state) { this.generator = generator; this.state = state; }
        public ChunkGenerator getGenerator() { return generator; }
        public ChunkGeneratorStructureState getGeneratorState() { return state; }
    }
}
