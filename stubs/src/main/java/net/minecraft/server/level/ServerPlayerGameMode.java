// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** How a server player breaks blocks and uses items on them, with the game's events and order. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType type = GameType.SURVIVAL;

    ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return type; }
    public boolean changeGameModeForPlayer(GameType value) { if (value == type) return false; type = value; return true; }
    public boolean isCreative() { return type.isCreative(); }

    /** The break event, playerWillDestroy, the removal, then the drops outside creative. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (type == GameType.SPECTATOR || type == GameType.ADVENTURE || state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockState removed = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean canHarvest = player.hasCorrectToolForDrops(removed);
        boolean changed = level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (changed && !isCreative() && canHarvest) Block.dropResources(removed, level, pos, player);
        return changed;
    }

    /** A right-click on a block: the interact event, the block's own use, then the held item's use. */
    public InteractionResult useItemOn(ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        Level level = player.level();
        if (type == GameType.SPECTATOR) return InteractionResult.PASS;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit)).isCanceled()) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        InteractionResult used = state.useWithoutItem(level, player, hit);
        if (used.consumesAction()) return used;
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
    }
}
