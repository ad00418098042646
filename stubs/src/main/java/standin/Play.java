// Host-only helper of the stand-in (no game class): what players and the world do in play that the stand-in has no block or packet for: fighting, fishing, pistons, fluids and respawning.
package standin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

public final class Play {
    private Play() {}

    /** A melee hit: damage of type player_attack dealt by the player directly. */
    public static boolean attack(ServerPlayer player, LivingEntity target, float damage) {
        return target.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, player, player), damage);
    }

    /** An arrow the shooter owns flies from the shooter into the target: damage of type arrow, the arrow direct, the shooter behind it; the arrow is spent on the hit. */
    public static Arrow shoot(ServerPlayer shooter, LivingEntity target, float damage) {
        Arrow arrow = EntityType.ARROW.create(shooter.level());
        arrow.setOwner(shooter);
        arrow.setPos(shooter.getX(), shooter.getY() + 1.5, shooter.getZ());
        shooter.level().addFreshEntity(arrow);
        arrow.setPos(target.getX(), target.getY() + 1.0, target.getZ());
        target.hurt(new DamageSource(DamageTypes.ARROW, arrow, shooter), damage);
        arrow.discard();
        return arrow;
    }

    /** Casts a line from the player, into open water or not. */
    public static FishingHook cast(ServerPlayer player, boolean openWater) {
        FishingHook hook = new FishingHook(player, player.level(), openWater);
        player.level().addFreshEntity(hook);
        return hook;
    }

    /** Something bites and the owner reels in with the rod in hand (see FishingHook.retrieve). */
    public static int reel(FishingHook hook, ItemStack... loot) {
        hook.bite(List.of(loot));
        return hook.retrieve(hook.getPlayerOwner().getMainHandItem());
    }

    /**
     * A sticky piston at pistonPos facing `facing` extends (pushes) or retracts (pulls): PistonEvent.Pre
     * is posted and, unless cancelled, the line the resolver finds moves one block, ends first;
     * a replaceable block in the way is destroyed with its drops. True when the piston moved.
     */
    public static boolean piston(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        PistonEvent.PistonMoveType type = extending ? PistonEvent.PistonMoveType.EXTEND : PistonEvent.PistonMoveType.RETRACT;
        if (NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, pistonPos, facing, type)).isCanceled()) return false;
        PistonStructureResolver resolver = new PistonStructureResolver(level, pistonPos, facing, extending);
        if (!resolver.resolve()) return false;
        Direction step = resolver.getPushDirection();
        List<BlockPos> line = resolver.getToPush();
        if (line.isEmpty()) return true;
        BlockPos beyond = line.getLast().relative(step);
        if (!level.getBlockState(beyond).isAir()) level.destroyBlock(beyond, true);
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : line) states.add(level.getBlockState(pos));
        int flags = Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON;
        for (int i = line.size() - 1; i >= 0; i--) {
            level.setBlock(line.get(i), Blocks.AIR.defaultBlockState(), flags);
            level.setBlock(line.get(i).relative(step), states.get(i), flags);
        }
        return true;
    }

    /**
     * Flowing fluid at fluidPos makes a block at pos, as lava meeting water does: FluidPlaceBlockEvent
     * is posted and, unless cancelled, the block (as the listeners left it) is set. True when set.
     */
    public static boolean fluidMakes(Level level, BlockPos pos, BlockPos fluidPos, BlockState made) {
        BlockEvent.FluidPlaceBlockEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, pos, fluidPos, made));
        return !event.isCanceled() && level.setBlock(pos, event.getNewState(), Block.UPDATE_ALL);
    }

    /**
     * The player comes back as a new ServerPlayer at the world's spawn, in its game mode. After a
     * death the new entity starts with nothing of the old one's (no inventory, no persistent data);
     * otherwise (leaving the end) it takes all of it. PlayerEvent.Clone is posted with both, then
     * the new player takes the old one's place in the player list and the world, on a new connection.
     */
    public static ServerPlayer respawn(ServerPlayer old) {
        boolean death = old.isDeadOrDying();
        ServerLevel level = old.getServer().overworld();
        ServerPlayer fresh = new ServerPlayer(old.getServer(), level, old.getGameProfile());
        if (!death) fresh.load(old.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        fresh.setPos(0.5, 64, 0.5);
        fresh.setGameMode(old.gameMode.getGameModeForPlayer());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, death));
        old.discard();
        players(old.getServer().getPlayerList()).replaceAll(p -> p == old ? fresh : p);
        new ServerGamePacketListenerImpl(fresh);
        level.addFreshEntity(fresh);
        return fresh;
    }

    @SuppressWarnings("unchecked")
    private static List<ServerPlayer> players(PlayerList list) {
        try {
            Field field = PlayerList.class.getDeclaredField("players");
            field.setAccessible(true);
            return (List<ServerPlayer>) field.get(list);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }
}
