// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** The line of blocks in front of a piston that it would push: at most 12, none immovable. */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.start = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }

    /**
     * Blocks with the DESTROY push reaction are pushed here instead of broken, and sticky blocks
     * pull in no neighbours as the game's do.
     */
    public boolean resolve() {
        toPush.clear();
        BlockPos pos = start;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) return true;
            if (level.isOutsideBuildHeight(pos) || state.getBlock().properties().getPushReaction() == PushReaction.BLOCK) return false;
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public Direction getPushDirection() { return pushDirection; }
}
