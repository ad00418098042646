/*
 * Drives a running game through real player actions to check which of them advance accepted daily
 * quests. Each test starts a DailyTesting world in a temporary folder for one quest category and
 * accepts quests by template id. It then acts through the player's game mode, the event bus or the
 * Play helpers, and reads progress per template. Mining, farming, combat and fishing progress is
 * expected to show only after the next tick(), exploration only after daily.second(). Extra event
 * listeners stand for other mods; the one held in listener is unregistered after each test, and
 * the game is stopped if it is still running.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.contracts.BoardTesting.count;
import static pt.contracts.BoardTesting.told;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.daily.DailyRewardJournal;
import pt.contracts.daily.DailyRules.Category;
import pt.contracts.daily.DailyRules.State;
import standin.Game;
import standin.Play;

class DailyPlayTest {
    /**
     * Template ids of the quests the tests accept; accept, progress and quest look quests up by
     * these strings.
     */
    private static final String STONE = "contracts:mine_stone", COAL = "contracts:mine_coal_ore";
    private static final String WHEAT = "contracts:harvest_wheat", PUMPKINS = "contracts:harvest_pumpkins";
    private static final String ZOMBIES = "contracts:hunt_zombies", SKELETONS = "contracts:hunt_skeletons", HOSTILE = "contracts:hunt_hostiles";
    private static final String FISH = "contracts:catch_fish", SALMON = "contracts:catch_salmon", TREASURE = "contracts:catch_treasure";
    private static final String BIOME = "contracts:explore_new_biome", STRUCTURE = "contracts:explore_new_structure";
    /** Where to stand in each overworld biome band and in each structure, away from the others. */
    private static final Map<String, double[]> PLACES = Map.of(
            "minecraft:forest", new double[] {300, 200},
            "minecraft:desert", new double[] {650, 200}, "minecraft:ocean", new double[] {900, 200},
            "minecraft:village_plains", new double[] {80, 80}, "minecraft:desert_pyramid", new double[] {586, 10});

    /**
     * JUnit gives each test its own empty folder, so no world or daily data carries over between
     * tests.
     */
    @TempDir Path folder;
    private DailyTesting daily;
    private ServerPlayer player;
    /**
     * Only one extra listener per test is tracked; stop() unregisters it because
     * NeoForge.EVENT_BUS is static and would otherwise keep it for the next test.
     */
    private Consumer<?> listener;

    /**
     * Runs after every test; the isRunning check covers tests that have already stopped the game
     * themselves.
     */
    @AfterEach void stop() {
        if (listener != null) NeoForge.EVENT_BUS.unregister(listener);
        if (daily != null && daily.game.server().isRunning()) daily.game.stop();
    }

    /**
     * Sets daily and player together, so the helpers below always act on the current world and its
     * player.
     */
    private void start(Category category, boolean notices) { daily = new DailyTesting(folder, category, notices); player = daily.player; }
    private void start(Category category) { start(category, false); }
    private int progress(String template) { return daily.progress(template); }
    /**
     * PLACES holds block x and z; adding 0.5 stands the player in the middle of that block. A name
     * missing from PLACES fails with a NullPointerException when its array is indexed.
     */
    private void go(String place) { daily.moveTo(PLACES.get(place)[0] + 0.5, PLACES.get(place)[1] + 0.5); }
    /**
     * Advances the game by exactly one tick, the point at which the tests expect queued actions to
     * appear in progress.
     */
    private void tick() { daily.game.tick(1); }

    /**
     * Uses the main-hand item on the top face of pos as a player's right-click would, so block
     * placement and the RightClickBlock event go through the game's normal path.
     */
    private void rightClick(BlockPos pos) {
        player.gameMode.useItemOn(player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Wheat at a given age: the tests use 7, the ripe age, and 6, one step short of ripe.
     */
    private static BlockState wheat(int age) { return ((CropBlock) Blocks.WHEAT).getStateForAge(age); }

    /** A harvesting mod: a right-click on a ripe crop takes the harvest and replants it at age 0. */
    private void harvester(EventPriority priority) {
        // Replants a ripe crop at age 0 and breaks a pumpkin; with LOWEST priority it acts after
        // every other listener has seen the click.
        Consumer<PlayerInteractEvent.RightClickBlock> harvest = event -> {
            var level = event.getEntity().level();
            BlockState state = level.getBlockState(event.getPos());
            // Flag 3 makes setBlock notify neighbours and send the change to clients.
            if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) level.setBlock(event.getPos(), crop.getStateForAge(0), 3);
            // The level breaks the pumpkin with drops, not the player's game mode, which the
            // pumpkin test relies on.
            if (state.is(Blocks.PUMPKIN)) level.destroyBlock(event.getPos(), true);
        };
        NeoForge.EVENT_BUS.addListener(priority, PlayerInteractEvent.RightClickBlock.class, harvest);
        // Kept so stop() can unregister it after the test.
        listener = harvest;
    }

    /**
     * Spawns at y 64 with the given spawn type, which the combat tests use to tell natural mobs
     * from spawner and egg mobs. A null result fails the test at once rather than later.
     */
    private Monster mob(EntityType<Monster> type, int x, int z, MobSpawnType spawnType) {
        Monster mob = type.spawn(daily.level, new BlockPos(x, 64, z), spawnType);
        assertNotNull(mob);
        return mob;
    }

    // Mining

    @Test void breakingANaturalBlockWithThePickaxeCountsForTheAcceptedQuestOnTheNextTick() {
        start(Category.MINING);
        daily.accept(STONE);
        daily.pickaxe();
        // Both blocks break before any tick. Coal is broken too, so the test can show that
        // breaking it does not count for the coal quest, which was never accepted.
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, 3));
        player.gameMode.destroyBlock(daily.natural(Blocks.COAL_ORE.defaultBlockState(), 3, 64, 4));
        // Still 0 right after the breaks; the 1 after tick() shows counting waits for the next
        // tick.
        assertEquals(0, progress(STONE));
        tick();
        assertEquals(1, progress(STONE));
        assertEquals(0, progress(COAL), "the coal quest was not accepted");
    }

    @Test void stoppingTheServerDropsBreaksNotYetCounted() {
        start(Category.MINING);
        daily.accept(STONE);
        daily.pickaxe();
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, 3));
        // Stopping before any tick is expected to lose the break that had not been counted yet, so
        // after restarting in the same folder stone reads 0.
        daily.game.stop();
        start(Category.MINING);
        tick();
        assertEquals(0, progress(STONE));
    }

    @Test void miningNeedsThePickaxeABlockWithinEightBlocksAndABreakThatHappened() {
        start(Category.MINING);
        daily.accept(STONE);
        // No pickaxe has been given yet, so this break must not count.
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 1, 64, 3));
        daily.pickaxe();
        // With the pickaxe, the break at x 8 is expected to be out of the eight-block reach, while
        // the later one at x 7 is inside it.
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 8, 64, 0));
        BlockPos claimed = daily.natural(Blocks.STONE.defaultBlockState(), 1, 64, 4);
        // Stands for a claim mod: it cancels only the break at claimed, and at LOWEST it runs
        // after every other listener, so the break is refused late.
        Consumer<BlockEvent.BreakEvent> claim = event -> event.setCanceled(event.getPos().equals(claimed));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BlockEvent.BreakEvent.class, claim);
        listener = claim;
        player.gameMode.destroyBlock(claimed);
        assertTrue(daily.level.getBlockState(claimed).is(Blocks.STONE), "a claim mod listening last kept the block");
        tick();
        // None of the three breaks so far counts: no pickaxe, too far, and cancelled.
        assertEquals(0, progress(STONE));
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 7, 64, 0));
        tick();
        // Only the break at x 7 counts.
        assertEquals(1, progress(STONE));
    }

    @Test void blocksPlacedByAPlayerPushedByAPistonOrMadeByAFluidNeverCount() {
        start(Category.MINING);
        daily.accept(STONE);
        BlockPos ground = daily.natural(Blocks.DIRT.defaultBlockState(), 3, 63, 3);
        // Stone in hotbar slot 1, selected, so the right-click on the dirt places a stone block on
        // top of it.
        player.getInventory().items.set(1, new ItemStack(Items.STONE));
        player.getInventory().selected = 1;
        rightClick(ground);
        BlockPos placed = ground.above();
        assertTrue(daily.level.getBlockState(placed).is(Blocks.STONE));
        daily.natural(Blocks.STONE.defaultBlockState(), 5, 64, 1);
        // A piston at z 0 facing south pushes the natural stone from z 1 to z 2, so that block now
        // sits where it was not generated.
        assertTrue(Play.piston(daily.level, new BlockPos(5, 64, 0), Direction.SOUTH, true));
        BlockPos pushed = new BlockPos(5, 64, 2);
        assertTrue(daily.level.getBlockState(pushed).is(Blocks.STONE));
        BlockPos made = new BlockPos(1, 64, 4);
        // Play.fluidMakes must report that fluid formed stone at made.
        assertTrue(Play.fluidMakes(daily.level, made, made.above(), Blocks.STONE.defaultBlockState()));
        daily.pickaxe();
        // Each is stone broken with the pickaxe, so only how the block came to be there keeps it
        // from counting.
        for (BlockPos pos : new BlockPos[] {placed, pushed, made}) player.gameMode.destroyBlock(pos);
        tick();
        assertEquals(0, progress(STONE));
    }

    @Test void onePositionCountsOnlyOnce() {
        start(Category.MINING);
        daily.accept(STONE);
        daily.pickaxe();
        for (int i = 0; i < 2; i++) {
            // Stone is put back at the same position each round. The second break there is not
            // counted, leaving 1 after two breaks and two ticks.
            player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, 3));
            tick();
        }
        assertEquals(1, progress(STONE));
    }

    // Farming

    @Test void breakingARipeCropCountsAndAGrowingOneDoesNot() {
        start(Category.FARMING);
        daily.accept(WHEAT);
        BlockPos ground = daily.natural(Blocks.DIRT.defaultBlockState(), 3, 63, 3);
        player.getInventory().items.set(0, new ItemStack(Items.WHEAT_SEEDS));
        rightClick(ground);
        BlockPos planted = ground.above();
        assertEquals(wheat(0), daily.level.getBlockState(planted));
        // The crop the player planted is ripened by hand to age 7, and it still counts once
        // broken, unlike stone the player placed.
        daily.level.setBlock(planted, wheat(7), 3);
        player.gameMode.destroyBlock(planted);
        // Age 6 is one short of ripe, so this break adds nothing and progress stays at 1.
        player.gameMode.destroyBlock(daily.natural(wheat(6), 3, 64, 4));
        tick();
        assertEquals(1, progress(WHEAT), "wheat the player planted and let ripen counts; unripe wheat does not");
    }

    @Test void aRightClickThatHarvestsARipeCropCountsOnceItChangedTheCrop() {
        start(Category.FARMING);
        daily.accept(WHEAT);
        BlockPos crop = daily.natural(wheat(7), 3, 64, 3);
        // Without a harvesting listener the click leaves the ripe wheat unchanged, and that click
        // must not count.
        rightClick(crop);
        tick();
        assertEquals(0, progress(WHEAT), "a click that left the crop as it was");
        // Now the same click replants at age 0. The crop changed, so the click counts once.
        harvester(EventPriority.LOWEST);
        rightClick(crop);
        tick();
        assertEquals(wheat(0), daily.level.getBlockState(crop));
        assertEquals(1, progress(WHEAT));
    }

    @Test void pumpkinsCountOnlyWhenBrokenAndNeverWhenPlaced() {
        start(Category.FARMING);
        daily.accept(PUMPKINS);
        harvester(EventPriority.LOWEST);
        // The harvester breaks this pumpkin through the level rather than the player's game mode,
        // and it is expected not to count.
        rightClick(daily.natural(Blocks.PUMPKIN.defaultBlockState(), 3, 64, 3));
        BlockPos ground = daily.natural(Blocks.DIRT.defaultBlockState(), 3, 63, 5);
        player.getInventory().items.set(0, new ItemStack(Items.PUMPKIN));
        // A pumpkin the player places and then breaks counts neither when placed nor when broken.
        rightClick(ground);
        player.gameMode.destroyBlock(ground.above());
        tick();
        assertEquals(0, progress(PUMPKINS));
        // Only a natural pumpkin broken by the player counts.
        player.gameMode.destroyBlock(daily.natural(Blocks.PUMPKIN.defaultBlockState(), 3, 64, 4));
        tick();
        assertEquals(1, progress(PUMPKINS));
    }

    // Combat

    @Test void naturalMobsKilledInMeleeOrByTheirOwnArrowCount() {
        start(Category.COMBAT);
        daily.accept(ZOMBIES, SKELETONS, HOSTILE);
        Play.attack(player, mob(EntityType.ZOMBIE, 3, 3, MobSpawnType.NATURAL), 20);
        // The skeleton comes from chunk generation, not a spawner, and is killed with Play.shoot.
        Play.shoot(player, mob(EntityType.SKELETON, 30, 30, MobSpawnType.CHUNK_GENERATION), 20);
        // Kills are counted only on the next tick, like mining.
        assertEquals(0, progress(HOSTILE));
        tick();
        assertEquals(1, progress(ZOMBIES));
        assertEquals(1, progress(SKELETONS));
        // Each kill counts for its own mob quest and for the hostile quest, so two kills give 2
        // there.
        assertEquals(2, progress(HOSTILE));
    }

    @Test void spawnerAndEggMobsOthersKillsOtherDamageFarKillsAndAnimalsDoNotCount() {
        start(Category.COMBAT);
        daily.accept(ZOMBIES, HOSTILE);
        // Spawner, spawn egg and a kill by the other player must not count.
        Play.attack(player, mob(EntityType.ZOMBIE, 3, 3, MobSpawnType.SPAWNER), 20);
        Play.shoot(player, mob(EntityType.ZOMBIE, 3, 4, MobSpawnType.SPAWN_EGG), 20);
        Play.attack(daily.world.author, mob(EntityType.ZOMBIE, 3, 5, MobSpawnType.NATURAL), 20);
        Monster skeleton = mob(EntityType.SKELETON, 3, 7, MobSpawnType.SPAWNER);
        Arrow arrow = EntityType.ARROW.create(daily.level);
        arrow.setOwner(skeleton);
        // A natural zombie killed by a spawner skeleton's arrow, with the skeleton as attacker, is
        // not the player's kill.
        mob(EntityType.ZOMBIE, 3, 6, MobSpawnType.NATURAL).hurt(new DamageSource(DamageTypes.ARROW, arrow, skeleton), 20);
        Arrow borrowed = EntityType.ARROW.create(daily.level);
        borrowed.setOwner(daily.world.author);
        // The player is named as attacker but the arrow's owner is the other player; expected not
        // to count.
        mob(EntityType.ZOMBIE, 3, 8, MobSpawnType.NATURAL).hurt(new DamageSource(DamageTypes.ARROW, borrowed, player), 20);
        // Fall damage that names the player as its source is expected not to count either.
        mob(EntityType.ZOMBIE, 3, 9, MobSpawnType.NATURAL).hurt(new DamageSource(DamageTypes.FALL, player, player), 20);
        // At x 70 the kill is too far from the player to count.
        Play.shoot(player, mob(EntityType.ZOMBIE, 70, 0, MobSpawnType.NATURAL), 20);
        // A pig is not hostile, so even a melee kill by the player adds nothing.
        var pig = EntityType.PIG.spawn(daily.level, new BlockPos(2, 64, 3), MobSpawnType.NATURAL);
        Play.attack(player, pig, 20);
        tick();
        assertEquals(0, progress(ZOMBIES));
        assertEquals(0, progress(HOSTILE));
    }

    // Fishing

    @Test void aFinishedCatchCountsForFishAndForTheItemsIdUnlessCancelled() {
        start(Category.FISHING);
        daily.accept(FISH, SALMON);
        player.getInventory().items.set(0, new ItemStack(Items.FISHING_ROD));
        // A salmon and a cod: each counts for FISH, giving 2, and only the salmon counts for
        // SALMON.
        Play.reel(Play.cast(player, false), new ItemStack(Items.SALMON));
        Play.reel(Play.cast(player, true), new ItemStack(Items.COD));
        assertEquals(0, progress(FISH));
        tick();
        assertEquals(2, progress(FISH));
        assertEquals(1, progress(SALMON));
        // A listener running last cancels the catch. The cancelled salmon neither counts nor
        // reaches the inventory, so the one salmon left is from the first catch.
        Consumer<ItemFishedEvent> cancel = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ItemFishedEvent.class, cancel);
        listener = cancel;
        Play.reel(Play.cast(player, true), new ItemStack(Items.SALMON));
        tick();
        assertEquals(1, progress(SALMON));
        assertEquals(1, count(player, Items.SALMON));
    }

    @Test void treasureIsANonFishFromTheTagCaughtInOpenWater() {
        start(Category.FISHING);
        daily.accept(TREASURE);
        player.getInventory().items.set(0, new ItemStack(Items.FISHING_ROD));
        // The name tag, cast with false, does not count for treasure.
        Play.reel(Play.cast(player, false), new ItemStack(Items.NAME_TAG));
        // The bone, cast with true, does not count either.
        Play.reel(Play.cast(player, true), new ItemStack(Items.BONE));
        tick();
        assertEquals(0, progress(TREASURE));
        // The saddle, cast with true, is the one catch that counts.
        Play.reel(Play.cast(player, true), new ItemStack(Items.SADDLE));
        tick();
        assertEquals(1, progress(TREASURE));
    }

    // Exploration

    @Test void enteringTheQuestsNewBiomeAndNewStructureCounts() {
        start(Category.MINING);
        daily.accept(BIOME, STRUCTURE);
        // Targets are read from the generated quests, so the test follows whichever biome and
        // structure the round chose.
        String biome = daily.quest(BIOME).template.target(), structure = daily.quest(STRUCTURE).template.target();
        // A band that is not the quest's: forest, unless the target is forest, then ocean.
        String otherBiome = biome.equals("minecraft:forest") ? "minecraft:ocean" : "minecraft:forest";
        go(otherBiome);
        // Exploration is checked when a second passes, not on every tick.
        daily.second();
        assertEquals(0, progress(BIOME), "a new biome, but not the quest's");
        go(biome);
        daily.second();
        assertEquals(1, progress(BIOME));
        go(structure);
        daily.second();
        assertEquals(1, progress(STRUCTURE));
    }

    /** Logs the player out where it stands and back in as a new entity that has the given advancement criteria. */
    private void relogin(String advancement, String criterion) {
        // The old entity is logged out; back gets the same game profile and so the same UUID in
        // the ledger.
        daily.game.logout(player);
        ServerPlayer back = new ServerPlayer(daily.game.server(), daily.level, player.getGameProfile());
        // Awarded before placeNewPlayer, so the criterion is already on the player when its login
        // is handled.
        back.getAdvancements().award(daily.game.server().getAdvancements().get(ResourceLocation.parse(advancement)), criterion);
        daily.game.server().getPlayerList().placeNewPlayer(back);
        // Both fields point to the new entity so later helpers and assertions act on it.
        daily.player = player = back;
    }

    @Test void whatThePlayerKnowsAtLoginIsRecordedWithoutCounting() {
        start(Category.MINING);
        daily.accept(BIOME, STRUCTURE);
        String biome = daily.quest(BIOME).template.target(), structure = daily.quest(STRUCTURE).template.target();
        go(structure);
        // Logging in inside the structure with the fortress criterion records the structure in the
        // ledger without counting progress.
        relogin("minecraft:nether/find_fortress", "fortress");
        daily.second();
        assertEquals(0, progress(STRUCTURE), "logged in inside the structure");
        assertTrue(daily.ledger().account(player.getUUID()).structures.contains("minecraft:fortress"));
        // Back to the origin, away from the places, before the next login.
        daily.moveTo(0.5, 0.5);
        // The adventuring_time criterion named by the quest's biome id marks that biome as already
        // known.
        relogin("minecraft:adventure/adventuring_time", biome);
        go(biome);
        daily.second();
        assertEquals(0, progress(BIOME), "known from adventuring time");
    }

    // Payment, notices and who counts

    @Test void aQuestCompletedByPlayIsPaidInEmeralds() {
        start(Category.MINING);
        daily.accept(BIOME);
        go(daily.quest(BIOME).template.target());
        // Entering the target biome completes the quest; payment is expected at the same second.
        daily.second();
        var quest = daily.quest(BIOME);
        assertEquals(State.PAID, quest.state);
        // One emerald per 100 of gross: a gross of 2500 gives 25 emeralds.
        assertEquals(quest.gross / 100, count(player, Items.EMERALD));
        assertTrue(daily.ledger().rewards.get(quest.id).paid);
    }

    @Test void progressNoticesComeAtMostEveryTenSeconds() {
        // The second argument turns progress notices on.
        start(Category.MINING, true);
        daily.accept(STONE);
        daily.pickaxe();
        // Two stones broken in two ticks: both count, but the second notice falls within ten
        // seconds of the first and is not sent.
        for (int z = 3; z <= 4; z++) {
            player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, z));
            tick();
        }
        assertEquals(2, progress(STONE));
        assertTrue(told(player).contains("Mine 32 stone: 1/32"));
        assertFalse(told(player).contains("2/32"));
    }

    @Test void fakeCreativeSpectatingAndDeadPlayersNeverCount() {
        start(Category.MINING);
        daily.accept(STONE, BIOME);
        // A FakePlayer sharing the real player's profile, holding an iron pickaxe, breaks stone;
        // it must not count.
        FakePlayer machine = new FakePlayer(daily.level, player.getGameProfile());
        machine.setPos(3.5, 64, 2.5);
        machine.getInventory().items.set(0, new ItemStack(Items.IRON_PICKAXE));
        machine.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, 3));
        tick();
        daily.pickaxe();
        // A break in creative mode must not count.
        player.setGameMode(GameType.CREATIVE);
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, 4));
        tick();
        // A biome entered while spectating must not count at that second.
        player.setGameMode(GameType.SPECTATOR);
        go(daily.quest(BIOME).template.target());
        daily.second();
        assertEquals(0, progress(BIOME));
        player.setGameMode(GameType.SURVIVAL);
        // Back in survival at the same place, the biome seen while spectating still counts.
        daily.second();
        assertEquals(1, progress(BIOME), "a biome seen while spectating is still new in survival");
        daily.moveTo(0.5, 0.5);
        // The break happens, then the player dies before the tick that would count it, so stone
        // stays at 0.
        player.gameMode.destroyBlock(daily.natural(Blocks.STONE.defaultBlockState(), 3, 64, 5));
        player.hurt(new DamageSource(DamageTypes.GENERIC, null, null), 40);
        tick();
        assertEquals(0, progress(STONE));
    }

    @Test void theRewardReceiptSurvivesARespawn() {
        start(Category.MINING);
        daily.accept(BIOME);
        go(daily.quest(BIOME).template.target());
        daily.second();
        // Payment leaves a non-empty receipt in the player's persistent data under
        // DailyRewardJournal.RECEIPT.
        CompoundTag receipt = player.getPersistentData().getCompound(DailyRewardJournal.RECEIPT);
        assertFalse(receipt.isEmpty());
        player.hurt(new DamageSource(DamageTypes.GENERIC, null, null), 40);
        // Play.respawn yields the respawned entity, whose receipt must equal the one read before
        // death.
        ServerPlayer respawned = Play.respawn(player);
        assertEquals(receipt, respawned.getPersistentData().getCompound(DailyRewardJournal.RECEIPT));
    }
}
