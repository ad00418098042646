/*
 * Turns player actions reported by game events into daily-quest progress through
 * DailyService.activity, and records player-placed blocks in the shared DailyData ledger so that
 * placed blocks never count as natural finds. Breaks, right-click harvests, kills and fishing
 * catches are buffered in static queues while a tick runs, then checked in the end-of-tick handler
 * once the action has taken effect. The placement, fluid and piston handlers mark positions in the
 * ledger, and the harvest check reads those marks. The tick handler also runs discovery, quest
 * assignment and retries on fixed tick intervals, and it checkpoints the ledger every 600 ticks.
 */
package pt.contracts.daily;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import pt.contracts.ContractsMod;

@EventBusSubscriber(modid = "contracts")
public final class DailyEvents {
    /**
     * Persistent-data key on each mob that records whether its spawn counted as natural. spawned
     * writes it and natural reads it.
     */
    private static final String NATURAL = "contracts_daily_natural";
    /**
     * One pending break or harvest. It keeps the state from before the action, so the tick handler
     * can tell whether the block really changed.
     */
    private record Harvest(UUID player, ResourceKey<Level> dimension, BlockPos pos,
                           BlockState before, DailyRules.Category category, int tick) {
    }

    /**
     * Harvests queued during the current tick. queue caps the list at 4,096 entries, and tick
     * drains and clears it.
     */
    private static final List<Harvest> HARVESTS = new ArrayList<>();
    /**
     * Player-and-position keys already queued this tick. A player hitting the same block several
     * times in one tick yields one harvest. The set is cleared together with HARVESTS.
     */
    private static final Set<String> TICK_KEYS = new HashSet<>();
    /**
     * Fishing events held until the end of the tick. Events arriving after 1,024 are already
     * buffered are dropped and never counted.
     */
    private static final List<ItemFishedEvent> CATCHES = new ArrayList<>();
    /**
     * Death events held until the end of the tick, with the same 1,024 cap as CATCHES.
     */
    private static final List<LivingDeathEvent> DEATHS = new ArrayList<>();
    /**
     * Set after the first reported failure and reset only by clear.
     */
    private static boolean reportedFailure;

    private DailyEvents() {
    }

    /**
     * Logs only the first failure with its stack trace. Later failures are swallowed, so a handler
     * that keeps failing cannot flood the log.
     */
    private static void report(Throwable failure) {
        if (!reportedFailure) {
            reportedFailure = true;
            ContractsMod.LOG.error("Daily quest validator stopped safely; normal world actions remain available", failure);
        }
    }

    /**
     * Resets every queue and re-arms failure reporting. Actions queued but not yet checked are
     * discarded without credit.
     */
    public static void clear() {
        HARVESTS.clear();
        TICK_KEYS.clear();
        CATCHES.clear();
        DEATHS.clear();
        reportedFailure = false;
    }

    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        // Copies the receipt compound onto the replacement player entity. The copy keeps the old
        // and new entities from sharing one tag object.
        if (event.getOriginal().getPersistentData().get("contracts_daily_receipt") instanceof CompoundTag tag) {
            event.getEntity().getPersistentData().put("contracts_daily_receipt", tag.copy());
        }
    }

    /**
     * Progress requires a real player (not a FakePlayer) who passes DailyService.survivor and is
     * alive.
     */
    public static boolean valid(ServerPlayer p) {
        return !(p instanceof FakePlayer) && DailyService.survivor(p) && p.isAlive();
    }

    /**
     * Ledger key made of the dimension id, "@" and the packed BlockPos long. The same block in two
     * dimensions therefore gets two distinct keys.
     */
    public static String position(Level level, BlockPos pos) {
        return level.dimension().location() + "@" + pos.asLong();
    }

    /**
     * Crop blocks use their own max-age test. Any other block with an integer property named "age"
     * is mature only at its highest value, for example 3 on a 0 to 3 range. Blocks with neither
     * count as mature only when they are pumpkin or melon.
     */
    public static boolean mature(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty age && property.getName().equals("age")) {
                return state.getValue(age).equals(age.getPossibleValues().stream().max(Integer::compareTo).orElse(-1));
            }
        }
        return state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON);
    }

    /**
     * A target starting with "#" names a block tag, so "#minecraft:logs" tests the tag
     * minecraft:logs. Any other target must equal the block's registry id exactly. A malformed id
     * makes ResourceLocation.parse throw, and callers catch that as a RuntimeException.
     */
    public static boolean block(DailyRules.Template template, BlockState state) {
        String target = template.target();
        return target.startsWith("#") ? state.is(TagKey.create(Registries.BLOCK,
                ResourceLocation.parse(target.substring(1))))
                : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(target);
    }

    /**
     * Because && binds tighter than ||, the crop exclusion applies only to farming templates. Any
     * mining template that matches the block makes this true.
     */
    private static boolean miningTarget(ServerPlayer p, BlockState state) {
        return DailyCatalog.all(DailyData.get(p.getServer()).ledger).stream().anyMatch(t ->
                (t.category() == DailyRules.Category.MINING || t.category() == DailyRules.Category.FARMING
                        && !(state.getBlock() instanceof CropBlock))
                        && block(t, state));
    }

    /**
     * Marks the position as player-placed when the new state matches a mining template, or matches
     * a farming template while already mature. The mark is persisted at once. Client levels are
     * ignored.
     */
    private static void place(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel server)) return;
        DailyData data = DailyData.get(server.getServer());
        boolean target = DailyCatalog.all(data.ledger).stream().anyMatch(t ->
                (t.category() == DailyRules.Category.MINING
                        || t.category() == DailyRules.Category.FARMING && mature(state))
                        && block(t, state));
        if (target) {
            data.ledger.mark(position(level, pos), true);
            data.persist(server.getServer());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        try {
            // Runs at lowest priority so that cancellations by other handlers are already visible.
            // A cancelled placement leaves the ledger untouched.
            if (event.isCanceled() || !(event.getLevel() instanceof Level level)) return;
            // A multi-block placement is handled one snapshot at a time. The state is read back
            // from the level because each snapshot holds the replaced block, not the new one.
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots())
                    place(level, snapshot.getPos(), level.getBlockState(snapshot.getPos()));
            } else {
                place(level, event.getPos(), event.getPlacedBlock());
            }
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
        try {
            // Blocks created by fluids are marked exactly like player placements, so mining them
            // later earns nothing.
            if (!event.isCanceled() && event.getLevel() instanceof Level level)
                place(level, event.getPos(), event.getNewState());
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void piston(PistonEvent.Pre event) {
        try {
            if (event.isCanceled() || !(event.getLevel() instanceof Level level)
                    || level.isClientSide) return;
            PistonStructureResolver helper = event.getStructureHelper();
            // resolve computes the blocks to move. If there is no helper or resolving fails,
            // nothing is marked.
            if (helper == null || !helper.resolve()) return;
            DailyData data = DailyData.get(((ServerLevel) level).getServer());
            boolean changed = false;
            // Each moving block is checked against the templates before it moves, using the state
            // still at its current position.
            for (BlockPos pos : helper.getToPush()) {
                if (DailyCatalog.all(data.ledger).stream().noneMatch(t ->
                        (t.category() == DailyRules.Category.MINING
                                || t.category() == DailyRules.Category.FARMING
                                && mature(level.getBlockState(pos)))
                                && block(t, level.getBlockState(pos)))) continue;
                // Mark both the current and the destination position as player-placed.
                for (BlockPos mark : List.of(pos, pos.relative(event.getPistonMoveType().isExtend
                        ? event.getDirection() : event.getDirection().getOpposite()))) {
                    // changed becomes true only for keys that were not yet in the ledger, so a
                    // push of already-marked blocks does not trigger a persist.
                    if (!data.ledger.placed.contains(position(level, mark))) {
                        data.ledger.mark(position(level, mark), true);
                        changed = true;
                    }
                }
            }
            if (changed) data.persist(((ServerLevel) level).getServer());
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        // Only valid server players count, and breaks cancelled by other handlers are ignored.
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p) || !valid(p)) return;
        BlockState state = event.getState();
        // Maturity alone picks the category. A mature crop, pumpkin or melon is treated as
        // farming, so it is not queued when only a mining template matches it. Everything else is
        // treated as mining.
        DailyRules.Category category = mature(state) ? DailyRules.Category.FARMING : DailyRules.Category.MINING;
        if (DailyCatalog.all(DailyData.get(p.getServer()).ledger).stream().noneMatch(t -> t.category() == category
                && block(t, state))) return;
        // For mining, the player must hold a tool that gets drops from this block.
        if (category == DailyRules.Category.MINING && !p.hasCorrectToolForDrops(state)) return;
        // 64.0 is a squared distance, so the player must be within 8 blocks of the block's centre.
        if (p.distanceToSqr(Vec3.atCenterOf(event.getPos())) > 64.0D) return;
        queue(p, event.getPos(), state, category);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rightHarvest(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p) || !valid(p)) return;
        BlockState before = p.level().getBlockState(event.getPos());
        // Only mature blocks are queued. Pumpkins and melons are skipped here and count only when
        // broken. The tick handler decides later whether the click actually changed the block.
        if (!mature(before) || before.is(Blocks.PUMPKIN) || before.is(Blocks.MELON)) return;
        queue(p, event.getPos(), before, DailyRules.Category.FARMING);
    }

    private static void queue(ServerPlayer p, BlockPos pos, BlockState state, DailyRules.Category category) {
        // The key joins the player UUID with the ledger position, so two players acting on one
        // block are queued separately.
        String key = p.getUUID() + ":" + position(p.level(), pos);
        // The harvest is dropped when the queue is full or the key is already present this tick.
        // The position is made immutable because a mutable BlockPos passed in could change before
        // the tick ends.
        if (HARVESTS.size() < 4_096 && TICK_KEYS.add(key))
            HARVESTS.add(new Harvest(p.getUUID(), p.level().dimension(), pos.immutable(), state,
                    category, p.getServer().getTickCount()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawned(FinalizeSpawnEvent event) {
        // Only natural and chunk-generation spawns qualify.
        boolean natural = event.getSpawnType() == MobSpawnType.NATURAL
                || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION;
        // The flag is written for every finalized spawn. It is false for every other spawn type
        // and for cancelled spawns, so those mobs never give combat credit.
        event.getEntity().getPersistentData().putBoolean(NATURAL, natural && !event.isSpawnCancelled());
    }

    public static boolean natural(Mob mob) {
        return mob.getPersistentData().getBoolean(NATURAL);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        // Only the event object is stored. The entity and damage source are checked later by
        // countKill at the end of the tick.
        if (DEATHS.size() < 1_024) DEATHS.add(event);
    }

    private static void countKill(LivingDeathEvent event) {
        // Cancelled deaths, non-mob entities and mobs that did not spawn naturally are ignored.
        if (event.isCanceled() || !(event.getEntity() instanceof Mob mob) || !natural(mob)) return;
        // The credited entity must be a valid player within 64 blocks of the mob. The limit is
        // compared squared, as 4,096.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p) || !valid(p)
                || p.distanceToSqr(mob) > 64.0D * 64.0D) return;
        // The mob must still be dead or dying at the end of the tick, and the damage must be a
        // player attack or carry the projectile tag.
        if (!(mob.isDeadOrDying()
                && (event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || event.getSource().is(DamageTypeTags.IS_PROJECTILE)))) return;
        Entity direct = event.getSource().getDirectEntity();
        // The direct damage dealer must be the player or a projectile the player owns. Kills dealt
        // through another entity therefore do not count.
        if (direct != p && (!(direct instanceof Projectile projectile) || projectile.getOwner() != p)) return;
        try {
            // "*hostile" matches any Enemy mob. A "#" target tests an entity-type tag. Any other
            // target must equal the entity type id.
            DailyService.activity(p, DailyRules.Category.COMBAT, DailyRules.Validation.NATURAL_KILL,
                    t -> t.target().equals("*hostile") ? mob instanceof Enemy : t.target().startsWith("#")
                            ? mob.getType().is(TagKey.create(Registries.ENTITY_TYPE,
                            ResourceLocation.parse(t.target().substring(1))))
                            : BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
                            .toString().equals(t.target()), 1);
        } catch (RuntimeException e) {
            // A failure while recording the kill is logged at debug level and the kill is lost.
            ContractsMod.LOG.debug("Daily combat remains unchanged: {}", e.getMessage());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fished(ItemFishedEvent event) {
        if (CATCHES.size() < 1_024) CATCHES.add(event);
    }

    private static void countCatch(ItemFishedEvent event) {
        // The hook must belong to this player and must already be removed from the world by the
        // end of the tick.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)
                || !valid(p) || event.getHookEntity().getPlayerOwner() != p
                || !event.getHookEntity().isRemoved()) return;
        boolean open = event.getHookEntity().isOpenWaterFishing();
        for (ItemStack stack : event.getDrops()) {
            // An item counts as fish if it is in the vanilla fishes tag or the common raw-fish
            // tag.
            boolean fish = stack.is(ItemTags.FISHES)
                    || stack.is(TagKey.create(Registries.ITEM, ResourceLocation.parse("c:foods/raw_fish")));
            // Treasure needs an open-water catch of a non-fish item that is in the contracts
            // treasure tag.
            boolean treasure = !fish && open && stack.is(TagKey.create(Registries.ITEM,
                    ResourceLocation.parse("contracts:daily_fishing_treasures")));
            try {
                // Each dropped stack is reported on its own, with its amount capped at 10,000.
                // "*fish" and "*treasure" use the flags above, and other targets go through
                // DailyService.item.
                DailyService.activity(p, DailyRules.Category.FISHING, DailyRules.Validation.ROD_CATCH,
                        t -> t.target().equals("*fish") ? fish : t.target().equals("*treasure")
                                ? treasure : DailyService.item(t, stack), Math.min(10_000, stack.getCount()));
            } catch (RuntimeException e) {
                // Because the try is inside the loop, a failure on one stack leaves the other
                // stacks countable.
                ContractsMod.LOG.debug("Daily fishing remains unchanged: {}", e.getMessage());
            }
        }
    }

    public static void discover(ServerPlayer p) {
        // Invalid players are skipped before any data is read.
        if (!valid(p)) return;
        DailyData data = DailyData.get(p.getServer());
        DailyLedger.Account account = data.ledger.account(p.getUUID());
        // The current dimension is always recorded, but no dimension activity is reported here.
        account.dimensions.add(p.level().dimension().location().toString());
        String biome = p.level().getBiome(p.blockPosition()).unwrapKey()
                .map(k -> k.location().toString()).orElse("");
        // A biome earns NEW_BIOME credit only the first time the account's set accepts it. An
        // unregistered biome yields an empty id and earns nothing.
        if (!biome.isBlank() && account.biomes.add(biome)) {
            DailyService.activity(p, DailyRules.Category.EXPLORATION,
                    DailyRules.Validation.NEW_BIOME, t -> t.target().equals(biome), 1);
            data.setDirty();
        }
        var registry = p.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (var structure : p.serverLevel().structureManager()
                .getAllStructuresAt(p.blockPosition()).keySet()) {
            var start = p.serverLevel().structureManager().getStructureAt(p.blockPosition(), structure);
            // A structure is checked only if a valid start contains the player's position.
            if (!start.isValid()) continue;
            // requireNonNull throws for a structure missing from the registry. The exception
            // leaves discover and is caught by its caller.
            String id = Objects.requireNonNull(registry.getKey(structure)).toString();
            if (account.structures.add(id)) {
                DailyService.activity(p, DailyRules.Category.EXPLORATION,
                        DailyRules.Validation.NEW_STRUCTURE, t -> t.target().equals(id), 1);
                data.setDirty();
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // FakePlayers never get an account.
        if (!(event.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        try {
            DailyData data = DailyData.get(p.getServer());
            DailyLedger.Account account = data.ledger.account(p.getUUID());
            // The dimension, biome and structures the player already has are seeded without
            // reporting any activity, so places known before login cannot count as new
            // discoveries.
            account.dimensions.add(p.level().dimension().location().toString());
            p.level().getBiome(p.blockPosition()).unwrapKey()
                    .ifPresent(k -> account.biomes.add(k.location().toString()));
            var adventure = p.getServer().getAdvancements()
                    .get(ResourceLocation.parse("minecraft:adventure/adventuring_time"));
            if (adventure != null)
                for (String key : p.getAdvancements().getOrStartProgress(adventure).getCompletedCriteria())
                    if (ResourceLocation.tryParse(key) != null) account.biomes.add(key);
            var structures = p.registryAccess().registryOrThrow(Registries.STRUCTURE);
            for (var structure : p.serverLevel().structureManager().getAllStructuresAt(p.blockPosition()).keySet())
                if (p.serverLevel().structureManager().getStructureAt(p.blockPosition(), structure).isValid())
                    account.structures.add(Objects.requireNonNull(structures.getKey(structure)).toString());
            // Each entry maps a finding advancement to a structure id. A completed advancement
            // marks that structure as already found.
            for (Map.Entry<String, String> entry : Map.of(
                    "minecraft:nether/find_fortress", "minecraft:fortress",
                    "minecraft:end/find_end_city", "minecraft:end_city",
                    "minecraft:nether/find_bastion", "minecraft:bastion_remnant").entrySet()) {
                var holder = p.getServer().getAdvancements().get(ResourceLocation.parse(entry.getKey()));
                if (holder != null && p.getAdvancements().getOrStartProgress(holder).isDone())
                    account.structures.add(entry.getValue());
            }
            // The order matters. The journal is recovered and quests are ensured before discover
            // runs. discover then sees the seeded sets, so the login position earns nothing, and
            // retry comes last.
            DailyRewardJournal.recover(p);
            DailyService.ensure(p);
            discover(p);
            DailyService.retry(p);
        } catch (RuntimeException | LinkageError failed) {
            // A failure ends the reconciliation early, and only the message is logged.
            ContractsMod.LOG.error("Daily quest login could not reconcile for {}: {}",
                    p.getUUID(), failed.getMessage());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            try {
                // Saves the daily data when any server player leaves.
                DailyData.get(p.getServer()).persist(p.getServer());
            } catch (RuntimeException failed) {
                ContractsMod.LOG.error("Could not checkpoint daily quests at logout", failed);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Events queued during the previous tick are validated here, after the world has settled.
        List<Harvest> pending = new ArrayList<>(HARVESTS);
        // The queues are copied and cleared before processing. Events fired during the checks land
        // in the next tick's buffers instead of changing the lists being walked.
        HARVESTS.clear(); TICK_KEYS.clear();
        List<LivingDeathEvent> deaths = new ArrayList<>(DEATHS);
        DEATHS.clear();
        // Kills are counted first, then catches, then harvests.
        for (LivingDeathEvent death : deaths) countKill(death);
        List<ItemFishedEvent> catches = new ArrayList<>(CATCHES);
        CATCHES.clear();
        for (ItemFishedEvent caught : catches) countCatch(caught);
        for (Harvest harvest : pending) {
            try {
                ServerPlayer p = server.getPlayerList().getPlayer(harvest.player);
                ServerLevel level = server.getLevel(harvest.dimension);
                // The harvest is skipped if the player is offline or invalid, has changed
                // dimension, the chunk is unloaded, or the block still equals its earlier state.
                // An unchanged state means the break or click never took effect.
                if (p == null || !valid(p) || level == null || !p.level().dimension().equals(harvest.dimension)
                        || !level.hasChunkAt(harvest.pos)
                        || level.getBlockState(harvest.pos).equals(harvest.before)) continue;
                DailyData data = DailyData.get(server);
                String pos = position(level, harvest.pos);
                // Nothing counts once ledger tracking is full, or when the position is marked as
                // player-placed.
                if (data.ledger.trackingFull || data.ledger.placed.contains(pos)) continue;
                if (harvest.category == DailyRules.Category.MINING) {
                    // Mining is credited only when mark returns true for the position. Templates
                    // are matched against the earlier state, because the block is gone by now.
                    if (data.ledger.mark(pos, false))
                        DailyService.activity(p, DailyRules.Category.MINING,
                                DailyRules.Validation.NATURAL_BLOCK, t -> block(t, harvest.before), 1);
                } else {
                    BlockState after = level.getBlockState(harvest.pos);
                    // Farming counts if the block is now air or is no longer mature. For example,
                    // a crop that dropped from maximum age back to age 0 counts.
                    if (after.isAir() || !mature(after)) DailyService.activity(p,
                            DailyRules.Category.FARMING, DailyRules.Validation.MATURE_CROP,
                            t -> block(t, harvest.before), 1);
                }
            } catch (RuntimeException | LinkageError failed) {
                ContractsMod.LOG.debug("Daily harvest remains unchanged: {}", failed.getMessage());
            }
        }
        // Every 20 ticks, each online player gets a discovery pass and a quest check. Every 100
        // ticks, a multiple of 20, pending retries also run. A failure for one player does not
        // stop the others.
        if (server.getTickCount() % 20 == 0)
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                try {
                    discover(p); DailyService.ensure(p);
                    if (server.getTickCount() % 100 == 0) DailyService.retry(p);
                } catch (RuntimeException | LinkageError failed) {
                    ContractsMod.LOG.debug("Daily quests remain reserved: {}", failed.getMessage());
                }
        // Every 600 ticks, the ledger observes the wall-clock time and the data is persisted. A
        // failure here is logged as an error rather than at debug level.
        if (server.getTickCount() % 600 == 0)
            try {
                DailyData data = DailyData.get(server);
                data.ledger.observe(System.currentTimeMillis());
                data.persist(server);
            } catch (RuntimeException | LinkageError failed) {
                ContractsMod.LOG.error("Daily quest checkpoint failed", failed);
            }
    }
}
