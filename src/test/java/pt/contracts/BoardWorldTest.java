/*
 * Checks the multi-cell contract board as a block in a live world: placing each of the three sizes
 * in each horizontal facing, refusing bad spots, breaking the whole board from any cell, and
 * breaking it when its support or a cell is lost. It also covers turning and mirroring the board's
 * states and its collision shapes. place puts four boards in the player's hand, turns the player
 * so the board faces the requested way, and clicks the top of the block under the anchor. cell
 * turns a Part's x and y offsets into a world position using RIGHT, and gone and drops read the
 * result back.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.ContractBoardBlock.Part;
import standin.Game;

class BoardWorldTest {
    /** The board's right-hand side for each facing, and the yaw of a player looking the other way. */
    private static final Map<Direction, Direction> RIGHT = Map.of(Direction.SOUTH, Direction.WEST, Direction.WEST, Direction.NORTH, Direction.NORTH, Direction.EAST, Direction.EAST, Direction.SOUTH);
    /**
     * Yaw follows Minecraft's convention of 0 looking south, 90 west, 180 north and 270 east, so
     * each value looks opposite its facing. For example, EAST maps to 90, a player looking west.
     */
    private static final Map<Direction, Float> YAW = Map.of(Direction.SOUTH, 180f, Direction.WEST, 270f, Direction.NORTH, 0f, Direction.EAST, 90f);

    @TempDir Path folder;
    private Game game;
    private ServerPlayer player;
    private ServerLevel level;

    @BeforeEach void start() {
        game = Game.start(folder.resolve("world"));
        player = game.login("Steve", true);
        level = game.server().overworld();
    }

    @AfterEach void stop() { game.stop(); }

    /**
     * Stone at y 63 is the ground that boards anchored at y 64 stand on.
     */
    private void floor(int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Holds the board, faces the way that makes it face `facing`, and clicks the top of the block under `anchor`. */
    private boolean place(ContractBoardBlock board, BlockPos anchor, Direction facing) {
        // Slot 0 is taken as the selected hotbar slot. A stack of four lets a successful placement
        // show as the count dropping to three, while a refused one keeps all four.
        player.getInventory().items.set(0, new ItemStack(board, 4));
        player.setYRot(YAW.get(facing));
        BlockPos below = anchor.below();
        player.gameMode.useItemOn(player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(below), Direction.UP, below, false));
        return player.getMainHandItem().getCount() == 3;
    }

    /**
     * Item counts are summed rather than entities, so one dropped board counts as 1 however many
     * cells it had.
     */
    private long drops() { return level.getEntities().stream().filter(e -> e instanceof ItemEntity).mapToInt(e -> ((ItemEntity) e).getItem().getCount()).sum(); }

    /**
     * Moves part.x() blocks toward the board's right and part.y() blocks up. Facing NORTH the
     * right is EAST, so a part with x 1 and y 1 from anchor (8, 64, 0) sits at (9, 65, 0).
     */
    private static BlockPos cell(BlockPos anchor, Direction facing, Part part) { return anchor.relative(RIGHT.get(facing), part.x()).above(part.y()); }

    /**
     * Only the parts the variant contains are checked; cells a smaller board never uses may hold
     * anything.
     */
    private boolean gone(ContractBoardBlock board, BlockPos anchor, Direction facing) {
        for (Part part : Part.values()) if (board.variant().contains(part) && !level.getBlockState(cell(anchor, facing, part)).isAir()) return false;
        return true;
    }

    @Test void placesEachSizeFacingEachWayCellByCell() {
        floor(-20, 40, -20, 20);
        // x rises by 4 before each use, giving anchors at x -12, -8 and so on up to 32 for the
        // twelve size and facing pairs, each clear of its neighbours.
        int x = -16;
        for (ContractBoardBlock board : List.of(ContractsMod.BOARD.get(), ContractsMod.TALL_BOARD.get(), ContractsMod.WIDE_BOARD.get())) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockPos anchor = new BlockPos(x += 4, 64, 0);
                assertTrue(place(board, anchor, facing), board.variant() + " " + facing);
                for (Part part : Part.values()) {
                    BlockState state = level.getBlockState(cell(anchor, facing, part));
                    // A part outside the variant must stay air, so no board fills cells beyond its
                    // own shape.
                    if (!board.variant().contains(part)) { assertTrue(state.isAir(), part.name()); continue; }
                    assertTrue(state.is(board));
                    assertEquals(part, state.getValue(ContractBoardBlock.PART));
                    assertEquals(facing, state.getValue(ContractBoardBlock.FACING));
                }
            }
        }
    }

    @Test void refusesOccupiedHighUnloadedAndUnsupportedPlaces() {
        floor(0, 40, 0, 3);
        // Dirt over the anchor blocks the tall board's upper cell.
        level.setBlock(new BlockPos(0, 65, 0), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(place(ContractsMod.TALL_BOARD.get(), new BlockPos(0, 64, 0), Direction.SOUTH));
        // At y 319, the overworld's top block, the tall board's upper cell would fall outside the
        // world.
        level.setBlock(new BlockPos(4, 318, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(place(ContractsMod.TALL_BOARD.get(), new BlockPos(4, 319, 0), Direction.SOUTH));
        // x 16 starts the next chunk. Unloading that chunk leaves no room for the right cell of a
        // north-facing wide board anchored at x 15.
        level.setChunkLoaded(new BlockPos(16, 64, 0), false);
        assertFalse(place(ContractsMod.WIDE_BOARD.get(), new BlockPos(15, 64, 0), Direction.NORTH));
        // Removing the stone under x 9 takes away the support of that board's right cell. The
        // anchor must then stay empty, not be half-placed.
        level.setBlock(new BlockPos(9, 63, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(place(ContractsMod.WIDE_BOARD.get(), new BlockPos(8, 64, 0), Direction.NORTH));
        assertTrue(level.getBlockState(new BlockPos(8, 64, 0)).isAir());
        // With the ground at x 36 gone, the small board is placed against the north face of stone
        // at z 1, which puts it at z 0 with nothing underneath.
        level.setBlock(new BlockPos(36, 63, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(36, 64, 1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        player.getInventory().items.set(0, new ItemStack(ContractsMod.BOARD.get()));
        player.gameMode.useItemOn(player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(new BlockPos(36, 64, 1)), Direction.NORTH, new BlockPos(36, 64, 1), false));
        assertTrue(level.getBlockState(new BlockPos(36, 64, 0)).is(ContractsMod.BOARD.get()), "a small board needs no support");
    }

    @Test void breakingAnyCellTakesTheWholeBoardWithOneDropOutsideCreative() {
        floor(0, 12, 0, 0);
        ContractBoardBlock wide = ContractsMod.WIDE_BOARD.get();
        // Three north-facing wide boards let each break case start from a different cell.
        BlockPos first = new BlockPos(0, 64, 0), second = new BlockPos(4, 64, 0), third = new BlockPos(8, 64, 0);
        place(wide, first, Direction.NORTH);
        place(wide, second, Direction.NORTH);
        place(wide, third, Direction.NORTH);
        // Breaking the upper right cell takes every cell with it and drops one board.
        player.gameMode.destroyBlock(cell(first, Direction.NORTH, Part.UPPER_RIGHT));
        assertTrue(gone(wide, first, Direction.NORTH));
        assertEquals(1, drops());
        // Breaking the anchor does the same, raising the drops to two.
        player.gameMode.destroyBlock(second);
        assertTrue(gone(wide, second, Direction.NORTH));
        assertEquals(2, drops());
        // In creative mode the whole board still goes, but the drop count stays at two.
        player.setGameMode(GameType.CREATIVE);
        player.gameMode.destroyBlock(cell(third, Direction.NORTH, Part.LOWER_RIGHT));
        assertTrue(gone(wide, third, Direction.NORTH));
        assertEquals(2, drops());
    }

    @Test void lostSupportOrCellBreaksTheBoardAtItsNextCheck() {
        floor(0, 40, 0, 0);
        ContractBoardBlock tall = ContractsMod.TALL_BOARD.get(), wide = ContractsMod.WIDE_BOARD.get();
        // border faces north, so its right cell is at x 32. That is the first column of the next
        // chunk, which is unloaded below.
        BlockPos first = new BlockPos(0, 64, 0), second = new BlockPos(4, 64, 0), third = new BlockPos(8, 64, 0), border = new BlockPos(31, 64, 0);
        for (BlockPos anchor : List.of(first, second)) assertTrue(place(tall, anchor, Direction.NORTH));
        for (BlockPos anchor : List.of(third, border)) assertTrue(place(wide, anchor, Direction.NORTH));
        // Removing the support does not break the board at once; it goes on the next tick.
        level.setBlock(first.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(gone(tall, first, Direction.NORTH));
        game.tick(1);
        assertTrue(gone(tall, first, Direction.NORTH));
        assertEquals(1, drops());
        // Clearing the tall board's upper cell breaks the rest at once.
        level.setBlock(second.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(gone(tall, second, Direction.NORTH));
        assertEquals(2, drops());
        // These flags skip neighbour updates, so the board is not told that its right cell lost
        // support. It stands through 198 ticks and is gone after the 199th, found by its periodic
        // check.
        level.setBlock(third.east().below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setChunkLoaded(border.east(), false);
        game.tick(198);
        assertFalse(gone(wide, third, Direction.NORTH));
        game.tick(1);
        assertTrue(gone(wide, third, Direction.NORTH));
        assertEquals(3, drops());
        // 400 ticks span more than one periodic check, so the board in the unloaded chunk has been
        // checked and kept.
        game.tick(400);
        assertTrue(level.getBlockState(border).is(wide), "a cell in an unloaded chunk keeps the board");
    }

    @Test void rotationTurnsTheFacingAndMirrorSwapsTheSidesOfAWideBoard() {
        // The default facing is NORTH, as the clockwise turn to EAST shows. Turning keeps the
        // part, while LEFT_RIGHT flips north to south and swaps right for left.
        BlockState state = ContractsMod.WIDE_BOARD.get().defaultBlockState().setValue(ContractBoardBlock.PART, Part.UPPER_RIGHT);
        assertEquals(Direction.EAST, state.rotate(Rotation.CLOCKWISE_90).getValue(ContractBoardBlock.FACING));
        assertEquals(Part.UPPER_RIGHT, state.rotate(Rotation.CLOCKWISE_90).getValue(ContractBoardBlock.PART));
        assertEquals(Direction.SOUTH, state.mirror(Mirror.LEFT_RIGHT).getValue(ContractBoardBlock.FACING));
        assertEquals(Direction.NORTH, state.mirror(Mirror.FRONT_BACK).getValue(ContractBoardBlock.FACING));
        assertEquals(Part.UPPER_LEFT, state.mirror(Mirror.LEFT_RIGHT).getValue(ContractBoardBlock.PART));
        assertEquals(Part.UPPER_RIGHT, state.mirror(Mirror.NONE).getValue(ContractBoardBlock.PART));
        BlockState tall = ContractsMod.TALL_BOARD.get().defaultBlockState().setValue(ContractBoardBlock.PART, Part.UPPER_LEFT);
        // A tall board's part is unchanged by FRONT_BACK.
        assertEquals(Part.UPPER_LEFT, tall.mirror(Mirror.FRONT_BACK).getValue(ContractBoardBlock.PART));
        // Set cell by cell as a structure places it, a mirrored wide board is whole at its next check.
        floor(-4, 40, -4, 4);
        ContractBoardBlock wide = ContractsMod.WIDE_BOARD.get();
        List<BlockPos> cells = new ArrayList<>();
        // Each facing is paired with both mirrors, and anchors are spread along x by the number of
        // cells placed so far.
        for (Direction facing : Direction.Plane.HORIZONTAL) for (Mirror mirror : List.of(Mirror.LEFT_RIGHT, Mirror.FRONT_BACK)) {
            BlockPos anchor = new BlockPos(cells.size(), 64, 0);
            for (Part part : Part.values()) {
                BlockPos offset = cell(BlockPos.ZERO, facing, part);
                // Positions are mirrored like the states: LEFT_RIGHT negates z and FRONT_BACK
                // negates x, as a mirrored structure template does.
                boolean flipZ = mirror == Mirror.LEFT_RIGHT;
                cells.add(anchor.offset(flipZ ? offset.getX() : -offset.getX(), offset.getY(), flipZ ? -offset.getZ() : offset.getZ()));
                BlockState placed = wide.defaultBlockState().setValue(ContractBoardBlock.FACING, facing).setValue(ContractBoardBlock.PART, part);
                level.setBlock(cells.getLast(), placed.mirror(mirror), Block.UPDATE_ALL);
            }
        }
        // 201 ticks cover a periodic check, so a wrongly mirrored layout would break and drop
        // boards.
        game.tick(201);
        assertEquals(0, drops());
        for (BlockPos cell : cells) assertTrue(level.getBlockState(cell).is(wide), cell.toString());
    }

    @Test void shapesFollowTheFacingAndAreEmptyForMissingParts() {
        BlockState small = ContractsMod.BOARD.get().defaultBlockState().setValue(ContractBoardBlock.FACING, Direction.EAST);
        // Facing EAST, the small board's panel is 2/16 thick in x, from 7/16 to 9/16. It rises
        // from 6/16 to the top and spans z 1/16 to 15/16.
        assertTrue(small.getShape(level, BlockPos.ZERO).toAabbs().contains(new AABB(7 / 16.0, 6 / 16.0, 1 / 16.0, 9 / 16.0, 1, 15 / 16.0)));
        // UPPER_LEFT is not part of a small board, so its shape is empty.
        assertTrue(small.setValue(ContractBoardBlock.PART, Part.UPPER_LEFT).getShape(level, BlockPos.ZERO).isEmpty());
        BlockState tall = ContractsMod.TALL_BOARD.get().defaultBlockState().setValue(ContractBoardBlock.PART, Part.UPPER_LEFT);
        assertTrue(tall.getShape(level, BlockPos.ZERO).toAabbs().contains(new AABB(1 / 16.0, 0, 7 / 16.0, 3 / 16.0, 13.75 / 16.0, 9.15 / 16.0)));
        assertTrue(tall.setValue(ContractBoardBlock.PART, Part.LOWER_RIGHT).getShape(level, BlockPos.ZERO).isEmpty());
        // The board's top is not sturdy, so blocks that need a sturdy top cannot rest on it; the
        // stone check shows the test itself works.
        assertFalse(tall.isFaceSturdy(level, BlockPos.ZERO, Direction.UP));
        assertTrue(Blocks.STONE.defaultBlockState().isFaceSturdy(level, BlockPos.ZERO, Direction.UP));
    }
}
