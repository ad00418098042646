// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /** The block's placement state, its survival check, the write, then setPlacedBy; the stack shrinks outside creative. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Only survival is checked here; the game also refuses a state whose collision shape would
        // overlap an entity.
        if (state == null || !state.canSurvive(level, pos)) return InteractionResult.FAIL;
        var before = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE)) return InteractionResult.FAIL;
        BlockState placed = level.getBlockState(pos);
        Player player = context.getPlayer();
        if (placed.is(block)) block.setPlacedBy(level, pos, placed, player, context.getItemInHand());
        var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(before, level.getBlockState(pos.relative(context.getClickedFace().getOpposite())), player);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
            level.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        // No place sound or game event comes from this stub; the game's place plays the block's
        // sound and emits a game event.
        if (player == null || !player.isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
