// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader extends BlockGetter {
    /**
     * These are fixed for every dimension; the game reads them from each dimension type.
     */
    int MIN_Y = -64;
    int MAX_Y = 320;

    boolean hasChunkAt(BlockPos pos);
    Holder<Biome> getBiome(BlockPos pos);
    default int getMinBuildHeight() { return MIN_Y; }
    default int getMaxBuildHeight() { return MAX_Y; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
}
