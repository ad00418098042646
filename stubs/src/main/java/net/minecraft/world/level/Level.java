// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A dimension's blocks by position, its loaded chunks and its entities. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> unloaded = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.isClientSide = clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public MinecraftServer getServer() { return null; }

    private static long chunk(BlockPos pos) { return (long) (pos.getX() >> 4) << 32 | (pos.getZ() >> 4) & 0xFFFFFFFFL; }
    @Override public boolean hasChunkAt(BlockPos pos) { return !unloaded.contains(chunk(pos)); }
    /** Loads or unloads the chunk that holds the position; its blocks are kept. */
    public void setChunkLoaded(BlockPos pos, boolean loaded) { if (loaded) unloaded.remove(chunk(pos)); else unloaded.add(chunk(pos)); }

    /** Outside the build height, and in a chunk that is not loaded, nothing is known: air. */
    @Override public BlockState getBlockState(BlockPos pos) {
        // Outside the build height the game gives void air, not plain air, and it would load an
        // unloaded chunk instead of reading it as air.
        return isOutsideBuildHeight(pos) || !hasChunkAt(pos) ? Blocks.AIR.defaultBlockState() : blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state, then calls onRemove on the old state and onPlace on the new one; with
     * UPDATE_NEIGHBORS the neighbours are told, and without UPDATE_KNOWN_SHAPE they update their shapes.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // The game loads the chunk and sets the block; here an unloaded chunk refuses the change.
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        if (getBlockState(pos) != state) return true;
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        // UPDATE_CLIENTS, UPDATE_INVISIBLE and UPDATE_IMMEDIATE are ignored, since nothing is sent
        // to clients or redrawn.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                if (neighbor.isAir()) continue;
                BlockState updated = neighbor.updateShape(direction.getOpposite(), getBlockState(pos), this, neighborPos, pos);
                if (updated == neighbor) continue;
                if (updated.isAir()) destroyBlock(neighborPos, (next & Block.UPDATE_SUPPRESS_DROPS) == 0, null);
                else setBlock(neighborPos, updated, next, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, breaker);
        // Always leaves air, where the game puts the block's fluid back, so a waterlogged block
        // leaves water; removeBlock does the same.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Neighbour changes: the stand-in's blocks have no reaction to them beyond shape updates. */
    public void updateNeighborsAt(BlockPos pos, Block block) {}

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /**
     * Scheduled ticks are dropped, so tick never runs here.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {}

    @Override public Holder<Biome> getBiome(BlockPos pos) { return Biome.at(dimension, pos); }

    public boolean addFreshEntity(Entity entity) { entity.setLevel(this); entities.add(entity); return true; }
    public List<Entity> getEntities() { entities.removeIf(Entity::isRemoved); return List.copyOf(entities); }
}
