/*
 * Implements a contract board that spans one, two or four block cells depending on its variant,
 * with the lower-left cell as the anchor from which every other cell's position is derived, using
 * the facing's clockwise direction as the board's right side. Placement approves and claims the
 * anchor, then setPlacedBy fills the remaining cells. From then on, neighbour changes and a
 * repeating check on larger boards verify support and that every cell still holds the matching
 * facing and part, breaking the board otherwise. Removing any cell tears down the rest, with a
 * thread-local marking the cell a creative player is breaking. Using any cell opens the contracts
 * screen keyed by the anchor position.
 */
package pt.contracts;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ContractBoardBlock extends HorizontalDirectionalBlock {
    /**
     * The codec goes through the one-argument constructor, so a board decoded from it is always
     * the SMALL variant.
     */
    public static final MapCodec<ContractBoardBlock> CODEC = simpleCodec(ContractBoardBlock::new);
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /**
     * Delay in ticks between the repeating structure checks that tick() keeps rescheduling for
     * TALL and WIDE boards.
     */
    private static final int STRUCTURE_CHECK_INTERVAL = 200;
    /**
     * Precomputed outline shapes indexed by variant ordinal, part ordinal and the facing's 2D data
     * value, built once by createShapes when the class initialises.
     */
    private static final VoxelShape[][][] SHAPES = createShapes();
    /**
     * Per-thread position of the cell a creative player is breaking, set only while
     * playerWillDestroy removes the anchor, so that onRemove leaves this cell to the break already
     * in progress.
     */
    private static final ThreadLocal<BlockPos> CREATIVE_BREAK_POS = new ThreadLocal<>();
    private final Variant variant;

    /**
     * Footprint of a board in cells: width counts cells to the right of the anchor and height
     * counts cells upward.
     */
    public enum Variant {
        SMALL(1, 1),
        TALL(1, 2),
        WIDE(2, 2);

        private final int width;
        private final int height;

        Variant(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        /**
         * A part belongs to a variant when its offsets fit the footprint; for TALL (1 by 2) only
         * LOWER_LEFT and UPPER_LEFT qualify, since LOWER_RIGHT has x 1, which is not below width
         * 1.
         */
        public boolean contains(Part part) {
            return part.x() < this.width && part.y() < this.height;
        }
    }

    /**
     * Cell of the board with its offset from the anchor: x steps along the facing's clockwise
     * direction and y steps upward. The ordinals 0 to 3 index SHAPES, and mirror() relies on each
     * left and right pair differing only in the lowest bit.
     */
    public enum Part implements StringRepresentable {
        LOWER_LEFT("lower_left", 0, 0),
        LOWER_RIGHT("lower_right", 1, 0),
        UPPER_LEFT("upper_left", 0, 1),
        UPPER_RIGHT("upper_right", 1, 1);

        private final String name;
        private final int x;
        private final int y;

        Part(String name, int x, int y) {
            this.name = name;
            this.x = x;
            this.y = y;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }

        public int x() {
            return this.x;
        }

        public int y() {
            return this.y;
        }
    }

    /**
     * Single-argument form used by CODEC, defaulting to a SMALL board.
     */
    public ContractBoardBlock(BlockBehaviour.Properties properties) {
        this(Variant.SMALL, properties);
    }

    public ContractBoardBlock(Variant variant, BlockBehaviour.Properties properties) {
        super(properties);
        this.variant = variant;
        // Every board state starts as the anchor facing north; getStateForPlacement replaces the
        // facing.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.LOWER_LEFT));
    }

    public Variant variant() {
        return this.variant;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Inverts position() by stepping x cells against the clockwise direction and y cells down.
     * Example: an UPPER_RIGHT cell facing north at (5, 65, 0) has x 1 and y 1, and clockwise of
     * north is east, so the anchor is (4, 64, 0).
     */
    public BlockPos anchor(BlockPos position, BlockState state) {
        Part part = state.getValue(PART);
        return position
                .relative(state.getValue(FACING).getClockWise(), -part.x())
                .below(part.y());
    }

    /**
     * Cell position for a part: x cells along the facing's clockwise side and y cells up from the
     * anchor.
     */
    private BlockPos position(BlockPos anchor, Direction facing, Part part) {
        return anchor.relative(facing.getClockWise(), part.x()).above(part.y());
    }

    /**
     * True only for this same block instance, so a board of another variant never counts as part
     * of this one.
     */
    private boolean matches(BlockState state, Direction facing, Part part) {
        return state.is(this)
                && state.getValue(FACING) == facing
                && state.getValue(PART) == part;
    }

    /**
     * Cells outside the build height fail, while cells in unloaded chunks are skipped and count as
     * matching, so a board straddling an unloaded chunk is not broken by this check. The state's
     * own part must also belong to the variant.
     */
    public boolean validStructure(LevelReader level, BlockPos anchor, BlockState state) {
        if (!this.variant.contains(state.getValue(PART))) return false;
        Direction facing = state.getValue(FACING);
        for (Part part : Part.values()) {
            if (!this.variant.contains(part)) continue;
            BlockPos position = this.position(anchor, facing, part);
            if (level.isOutsideBuildHeight(position)) return false;
            if (level.hasChunkAt(position) && !this.matches(level.getBlockState(position), facing, part)) return false;
        }
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returns null, which cancels placement, unless every cell is inside the build height,
        // loaded, replaceable and permitted for the player, and the anchor can survive.
        Level level = context.getLevel();
        BlockPos anchor = context.getClickedPos();
        // The board faces back toward the player who places it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Player player = context.getPlayer();
        for (Part part : Part.values()) {
            if (!this.variant.contains(part)) continue;
            BlockPos position = this.position(anchor, facing, part);
            if (level.isOutsideBuildHeight(position)
                    || !level.hasChunkAt(position)
                    || !level.getBlockState(position).canBeReplaced(context)) return null;
            if (player != null && (!level.mayInteract(player, position)
                    || !player.mayUseItemAt(position, context.getClickedFace(), context.getItemInHand()))) return null;
        }
        // Only the anchor state is returned here; the other cells are written in setPlacedBy.
        BlockState state = this.defaultBlockState().setValue(FACING, facing);
        return state.canSurvive(level, anchor) ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        // The other cells are written only on the server, and clients receive them through the
        // block updates below.
        if (level.isClientSide()) return;
        Direction facing = state.getValue(FACING);
        for (Part part : Part.values()) {
            if (!this.variant.contains(part) || part == Part.LOWER_LEFT) continue;
            BlockPos child = this.position(position, facing, part);
            // The cells are checked again here, and any blocked or unloaded cell breaks the
            // just-placed anchor with drops instead of leaving a partial board.
            if (!level.hasChunkAt(child) || !level.getBlockState(child).canBeReplaced()) {
                level.destroyBlock(position, true);
                return;
            }
        }
        for (Part part : Part.values()) {
            if (!this.variant.contains(part) || part == Part.LOWER_LEFT) continue;
            // These flags send the change to clients but skip neighbour notifications and shape
            // updates while later cells are still missing; the next loop notifies neighbours once
            // every cell exists.
            level.setBlock(
                this.position(position, facing, part),
                state.setValue(PART, part),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        for (Part part : Part.values()) {
            if (!this.variant.contains(part)) continue;
            BlockPos child = this.position(position, facing, part);
            level.updateNeighborsAt(child, this);
            // Every cell, the anchor included, gets a delayed structure check; for SMALL this is a
            // single check, because tick() only reschedules for larger variants.
            level.scheduleTick(child, this, STRUCTURE_CHECK_INTERVAL);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        // A SMALL board needs no support. Larger boards need a sturdy upward face under each
        // bottom-row cell, found from the anchor so every cell tests the same blocks. A support in
        // an unloaded chunk counts as sturdy, and one outside the build height fails. Example: a
        // WIDE board needs two supports and a TALL board needs one.
        if (!this.variant.contains(state.getValue(PART))) return false;
        if (this.variant == Variant.SMALL) return true;
        BlockPos anchor = this.anchor(position, state);
        Direction right = state.getValue(FACING).getClockWise();
        for (int x = 0; x < this.variant.width(); x++) {
            BlockPos support = anchor.relative(right, x).below();
            if (level.isOutsideBuildHeight(support)) return false;
            if (level.hasChunkAt(support)
                    && !level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) return false;
        }
        return true;
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos position,
            BlockPos neighborPosition) {
        // Any neighbour change only queues a check for the next tick; tick() then tests support
        // and structure and breaks this cell if either fails.
        level.scheduleTick(position, this, 1);
        return state;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, position, oldState, movedByPiston);
        if (level.isClientSide()) return;
        // Starts the repeating check for larger boards, which tick() keeps rescheduling while the
        // board stays valid.
        if (this.variant != Variant.SMALL) level.scheduleTick(position, this, STRUCTURE_CHECK_INTERVAL);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        if (!this.canSurvive(state, level, position)
                || !this.validStructure(level, this.anchor(position, state), state)) {
            // Breaking this cell with drops makes onRemove tear down the rest of the board.
            level.destroyBlock(position, true);
            return;
        }
        if (this.variant != Variant.SMALL) level.scheduleTick(position, this, STRUCTURE_CHECK_INTERVAL);
    }

    /**
     * When a creative player breaks a non-anchor part, the anchor is removed
     * without drops, so the whole board disappears without dropping its item.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        if (!level.isClientSide()
                && player.isCreative()
                && state.getValue(PART) != Part.LOWER_LEFT) {
            BlockPos anchor = this.anchor(position, state);
            if (level.hasChunkAt(anchor)
                    && this.matches(level.getBlockState(anchor), state.getValue(FACING), Part.LOWER_LEFT)) {
                // The outer value is saved so that a nested break on this thread gets it back in
                // the finally block.
                BlockPos previous = CREATIVE_BREAK_POS.get();
                CREATIVE_BREAK_POS.set(position.immutable());
                try {
                    // Removes the anchor without drops.
                    level.destroyBlock(anchor, false, player);
                } finally {
                    if (previous == null) {
                        CREATIVE_BREAK_POS.remove();
                    } else {
                        CREATIVE_BREAK_POS.set(previous);
                    }
                }
            }
        }
        // The super call runs in every case, including survival breaks and creative breaks of the
        // anchor.
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos position,
            BlockState newState,
            boolean movedByPiston) {
        // Teardown runs on the server when this cell is replaced by anything other than this block
        // with the same facing and part.
        if (!level.isClientSide()
                && (!newState.is(this)
                || newState.getValue(FACING) != state.getValue(FACING)
                || newState.getValue(PART) != state.getValue(PART))) {
            BlockPos anchor = this.anchor(position, state);
            Direction facing = state.getValue(FACING);
            // Losing any other part breaks the anchor, which drops the item.
            if (!position.equals(anchor)
                    && level.hasChunkAt(anchor)
                    && this.matches(level.getBlockState(anchor), facing, Part.LOWER_LEFT)) {
                level.destroyBlock(anchor, true);
            }
            // Remove the remaining parts, leaving the one a creative player is breaking.
            for (Part part : Part.values()) {
                if (!this.variant.contains(part)) continue;
                BlockPos child = this.position(anchor, facing, part);
                // This position already holds its new state, and the marked creative cell is
                // skipped. Any other cell is removed without drops only if it still matches, so a
                // foreign block now standing in a cell is never removed.
                if (!child.equals(position)
                        && !child.equals(CREATIVE_BREAK_POS.get())
                        && level.hasChunkAt(child)
                        && this.matches(level.getBlockState(child), facing, part)) {
                    // Each removal re-enters onRemove for that cell, and the matches checks keep
                    // those nested calls from acting on cells that are already gone.
                    level.removeBlock(child, false);
                }
            }
        }
        super.onRemove(state, level, position, newState, movedByPiston);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        // The 2D data value runs from 0 to 3 across the four horizontal facings, matching the
        // table's last dimension.
        return SHAPES
                [this.variant.ordinal()]
                [state.getValue(PART).ordinal()]
                [state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        return this.getShape(state, level, position, context);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; PART keeps its offsets, which stay relative to the rotated facing.
        return state.setValue(
            FACING,
            rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The facing is first turned by the rotation the mirror implies for it. XOR with 1 on the
        // ordinal then swaps LOWER_LEFT (0) with LOWER_RIGHT (1) and UPPER_LEFT (2) with
        // UPPER_RIGHT (3).
        BlockState turned = this.rotate(
            state,
            mirror.getRotation(state.getValue(FACING)));
        // A mirror also swaps the side each cell of a two-wide board stands on.
        return mirror == Mirror.NONE || this.variant.width() < 2
            ? turned
            : turned.setValue(PART, Part.values()[state.getValue(PART).ordinal() ^ 1]);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit) {
        // Every cell opens the same board because the service receives the anchor. An invalid
        // structure opens nothing, but the interaction still reports success on both sides.
        BlockPos anchor = this.anchor(position, state);
        if (player instanceof ServerPlayer serverPlayer
                && this.validStructure(level, anchor, state)) {
            ContractsService.open(serverPlayer, anchor);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Boxes are given in pixels across the whole north-facing board from the anchor's corner, so x
     * can reach width times 16 and y can reach 32. Each box is clipped to a part's 16-pixel cell,
     * shifted into that cell's local coordinates, rotated for each facing and unioned. Example for
     * WIDE (width 32): the right post from 29 to 31 in x becomes 13 to 15 in LOWER_RIGHT and is
     * dropped from LOWER_LEFT, where clipping gives 29 to 16.
     */
    private static VoxelShape[][][] createShapes() {
        VoxelShape[][][] shapes = new VoxelShape[Variant.values().length][Part.values().length][4];
        for (Variant variant : Variant.values()) {
            double width = variant.width() * 16.0;
            double[][] boxes;
            if (variant == Variant.SMALL) {
                boxes = new double[][] {
                    new double[] {7, 0, 7, 9, 10, 9},
                    new double[] {1, 6, 7, 15, 16, 9}
                };
            } else {
                boxes = new double[][] {
                    new double[] {1, 0, 7, 3, 29.75, 9.15},
                    new double[] {width - 3, 0, 7, width - 1, 29.75, 9.15},
                    new double[] {2, 8, 7, width - 2, 26, 9},
                    new double[] {2, 3, 7, width - 2, 5, 9},
                    new double[] {0, 26, 0, width, 28, 3},
                    new double[] {0, 28, 3, width, 30, 6},
                    new double[] {0, 30, 6, width, 32, 10},
                    new double[] {0, 28, 10, width, 30, 13},
                    new double[] {0, 26, 13, width, 28, 16}
                };
            }
            for (Part part : Part.values()) {
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    VoxelShape shape = Shapes.empty();
                    // Parts outside the variant keep the empty shape, so every index of the table
                    // is still filled.
                    if (variant.contains(part)) {
                        for (double[] box : boxes) {
                            // Only x and y are clipped; z stays as given, because every box
                            // already lies within one cell's 16-pixel depth.
                            double minX = Math.max(box[0], part.x() * 16) - part.x() * 16;
                            double minY = Math.max(box[1], part.y() * 16) - part.y() * 16;
                            double maxX = Math.min(box[3], (part.x() + 1) * 16) - part.x() * 16;
                            // Example: a post reaching 29.75 in an upper cell (y 1) clips to
                            // min(29.75, 32) - 16 = 13.75.
                            double maxY = Math.min(box[4], (part.y() + 1) * 16) - part.y() * 16;
                            // A box that misses this cell ends with its minimum not below its
                            // maximum and is skipped.
                            if (minX < maxX && minY < maxY) {
                                shape = Shapes.or(
                                    shape,
                                    rotatedBox(
                                        facing,
                                        minX, minY, box[2],
                                        maxX, maxY, box[5]));
                            }
                        }
                    }
                    shapes[variant.ordinal()][part.ordinal()][facing.get2DDataValue()] = shape.optimize();
                }
            }
        }
        return shapes;
    }

    /**
     * Rotates a north-facing box about the cell's vertical centre line, so the board's right side
     * follows the facing's clockwise direction as position() does. For EAST, local x becomes world
     * z and world x becomes 16 minus local z; for example, a box spanning z 7 to 9 maps to x 7 to
     * 9.
     */
    private static VoxelShape rotatedBox(
            Direction facing,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ) {
        return switch (facing) {
            case NORTH -> Block.box(
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ);
            case EAST -> Block.box(
                16.0 - maxZ,
                minY,
                minX,
                16.0 - minZ,
                maxY,
                maxX);
            case SOUTH -> Block.box(
                16.0 - maxX,
                minY,
                16.0 - maxZ,
                16.0 - minX,
                maxY,
                16.0 - minZ);
            case WEST -> Block.box(
                minZ,
                minY,
                16.0 - maxX,
                maxZ,
                maxY,
                16.0 - minX);
            // FACING on a horizontal directional block holds only horizontal values, so this
            // branch only completes the switch.
            default -> throw new IllegalArgumentException("Boards require a horizontal facing");
        };
    }
}
