/*
 * Checks the daily quest board end to end: catalogue loading, round generation and expiry, the
 * client screens, delivery and payment through the reward journal, the finale cinematic and saving
 * of the daily data. Tests start a BoardTesting world in a temporary folder, in some cases after
 * writing a settings file, and then reach server state through DailyData and DailyLedger and the
 * client through widgets found by their translated labels. Several tests make a save path on disk
 * unusable so storage fails, then check what the journal, the ledger and the player files hold,
 * also across restarts in the same folder.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.contracts.BoardTesting.count;
import static pt.contracts.BoardTesting.told;
import static pt.contracts.BoardTesting.translated;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.client.ContractsScreen;
import pt.contracts.client.DailyCinematic;
import pt.contracts.client.DailyScreen;
import pt.contracts.client.DailyVisualPreferences;
import pt.contracts.client.DailyVisualScreen;
import pt.contracts.daily.DailyCatalog;
import pt.contracts.daily.DailyData;
import pt.contracts.daily.DailyLedger;
import pt.contracts.daily.DailyRewardJournal;
import pt.contracts.daily.DailyRules;
import pt.contracts.daily.DailyService;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.cronicasrp.domain.RpProgress;
import standin.Game;

class DailyQuestTest {
    @TempDir Path folder;
    /**
     * Reassigned when a test restarts the game; stop() stops whichever world is current.
     */
    private BoardTesting world;

    /**
     * Tests may already have stopped the game themselves, hence the isRunning check.
     */
    @AfterEach void stop() { if (world.game.server().isRunning()) world.game.stop(); }

    /** Writes the settings file the first start reads, then starts the board world. */
    private BoardTesting start(Consumer<DailyRules.Settings> change, String... mods) throws Exception {
        // change edits a default Settings that is written as JSON to
        // config/contracts-daily-quests/settings.json before BoardTesting starts. mods, such as
        // cronicasrp, is passed on to BoardTesting.
        DailyRules.Settings settings = new DailyRules.Settings();
        change.accept(settings);
        Path config = Files.createDirectories(folder.resolve("config/contracts-daily-quests"));
        Files.writeString(config.resolve("settings.json"), DailyLedger.JSON.toJson(settings));
        return world = new BoardTesting(folder, mods);
    }

    /**
     * Looked up from the server on every call, so after a restart it reads the new server's data.
     */
    private DailyData data() { return DailyData.get(world.game.server()); }
    private DailyLedger.Round round(ServerPlayer player) { return data().ledger.account(player.getUUID()).round; }

    /** Puts a delivery of `count` oak logs in the player's first quest slot. */
    private DailyLedger.Quest delivery(ServerPlayer player, int count) {
        // Overwrites the first quest's template in place and keeps its difficulty. The target is
        // oak planks with quantity count, reward -1, weight 1, no mod, dimension or biome limits
        // and CONSUME_ITEMS validation; the same quest object is returned so its state can be
        // checked.
        DailyLedger.Quest quest = round(player).quests.getFirst();
        quest.template = new DailyRules.Template("contracts:test_delivery", "Planks for the hall", DailyRules.Category.DELIVERY, quest.template.difficulty(),
                "minecraft:oak_planks", count, -1, 1, Set.of(), Set.of(), Set.of(), true, DailyRules.Validation.CONSUME_ITEMS);
        return quest;
    }

    /** Moves the player's round one day back, as if a day had passed. */
    private void endDay(ServerPlayer player) {
        // Shifts the round one day back: day 5 generated at G becomes day 4 at G - DAY, and
        // resetAt = G - DAY + 1 already lies in the past, so the next DailyService.ensure starts a
        // new round.
        DailyLedger.Round round = round(player);
        round.day--;
        round.generatedAt -= DailyRules.DAY;
        round.resetAt = round.generatedAt + 1;
    }

    private void openDaily(ServerPlayer player) {
        // Opens the board for the player and presses its daily tab.
        world.open(player);
        world.press("daily");
    }

    private AbstractWidget daily(String key, int index) {
        Component label = Component.translatable("daily.contracts." + key);
        // The index-th widget whose message equals the translated daily.contracts.<key> label, in
        // the order world.widgets() lists them; List.get throws if there are fewer.
        return world.widgets().stream().filter(w -> label.equals(w.getMessage())).toList().get(index);
    }

    private void press(String key, int index) {
        AbstractWidget button = daily(key, index);
        BoardTesting.pause();
        // Clicks two pixels inside the button's top-left corner, after BoardTesting.pause().
        world.game.client().click(button.getX() + 2, button.getY() + 2);
    }

    private void deliverFirstQuest() {
        press("accept", 0);
        press("deliver", 0);
    }

    @Test void theCatalogueLoadsDatapacksAndConfigFilesAndRejectsBadOnes() throws Exception {
        Path config = Files.createDirectories(folder.resolve("config/contracts-daily-quests"));
        // One template as JSON; the first argument completes the id after contracts: and the
        // second is the quantity.
        String template = "{\"id\":\"contracts:%s\",\"title\":\"Dig\",\"category\":\"MINING\",\"difficulty\":\"EASY\",\"target\":\"minecraft:dirt\","
                + "\"quantity\":%d,\"reward\":-1,\"weight\":1,\"mods\":[],\"dimensions\":[],\"biomes\":[],\"enabled\":true,\"validation\":\"NATURAL_BLOCK\"}";
        Files.writeString(config.resolve("a_dirt.json"), template.formatted("dig_dirt", 5));
        // Same id as a_dirt but quantity 9; the assertion expects 5, from the first file.
        Files.writeString(config.resolve("b_dirt.json"), template.formatted("dig_dirt", 9));
        // Quantity 0 must be rejected.
        Files.writeString(config.resolve("c_bad.json"), template.formatted("bad", 0));
        // Truncated JSON must be rejected without stopping the other files from loading.
        Files.writeString(config.resolve("d_broken.json"), "{");
        // Written in ISO-8859-1, so é is stored as one byte rather than UTF-8's two; this file
        // must be rejected too.
        Files.writeString(config.resolve("e_latin.json"), template.formatted("caf\u00e9", 5).replace("\"Dig\"", "\"Caf\u00e9\""), StandardCharsets.ISO_8859_1);
        world = new BoardTesting(folder);
        List<DailyRules.Template> all = DailyCatalog.all(data().ledger);
        assertTrue(all.stream().anyMatch(t -> t.id().equals("contracts:mine_stone")), "datapack templates load");
        assertEquals(5, all.stream().filter(t -> t.id().equals("contracts:dig_dirt")).findFirst().orElseThrow().quantity(), "the first file of an id wins");
        assertTrue(all.stream().noneMatch(t -> t.id().equals("contracts:bad") || t.title().startsWith("Caf")), "bad files are rejected one by one");
        // Starting also leaves a settings.json in the config folder.
        assertTrue(Files.isRegularFile(config.resolve("settings.json")));
    }

    @Test void eachDayBringsFiveDistinctQuestsWithinTheRangesAndTheCap() throws Exception {
        start(s -> {});
        DailyRules.Settings settings = data().ledger.settings;
        DailyLedger.Round first = round(world.author);
        assertEquals(5, first.quests.size());
        Set<String> objectives = new HashSet<>();
        long total = 0;
        for (DailyLedger.Quest quest : first.quests) {
            // Category plus target makes one objective; five entries in the set means no two
            // quests share one.
            objectives.add(quest.template.category() + quest.template.target());
            DailyRules.Range range = settings.range(quest.template.difficulty());
            // Each quest's base reward lies within the range its difficulty has in the settings,
            // ends included.
            assertTrue(quest.base >= range.minimum() && quest.base <= range.maximum(), quest.template.id());
            total += quest.gross;
        }
        assertEquals(5, objectives.size());
        // The gross rewards of the whole round add up to no more than dailyCap.
        assertTrue(total <= settings.dailyCap);
        assertTrue(told(world.author).contains(translated("daily.contracts.new_day")));

        DailyLedger.Quest unclaimed = first.quests.getFirst();
        // The first quest is accepted and brought to full progress but never completed or paid.
        data().ledger.accept(world.author.getUUID(), unclaimed.id, System.currentTimeMillis());
        data().ledger.progress(world.author.getUUID(), unclaimed.id, unclaimed.template.quantity(), System.currentTimeMillis());
        // Nine day changes: only seven old rounds stay in history, the round with the unpaid
        // completion is not among them, and its quest ends EXPIRED.
        for (int day = 0; day < 9; day++) {
            endDay(world.author);
            DailyService.ensure(world.author);
        }
        assertEquals(7, data().ledger.account(world.author.getUUID()).history.size(), "seven old rounds are kept");
        assertFalse(round(world.author) == first);
        assertFalse(data().ledger.account(world.author.getUUID()).history.contains(first), "a completion never paid does not keep its round");
        assertEquals(DailyRules.State.EXPIRED, unclaimed.state);
    }

    @Test void aFullArchiveRefusesTheNextRoundAndLeavesTheLedgerLoadable() throws Exception {
        start(s -> {});
        // The round's templates are reused to generate many rounds quickly.
        List<DailyRules.Template> templates = round(world.author).quests.stream().map(q -> q.template).toList();
        // A separate ledger, so the world's own data is left alone.
        DailyLedger ledger = new DailyLedger();
        java.util.UUID player = world.author.getUUID();
        long now = System.currentTimeMillis();
        // Days 0 to 366 give 367 rounds; each new round archives the previous one, leaving 366 in
        // history.
        for (int day = 0; day <= 366; day++, now += DailyRules.DAY) {
            DailyLedger.Quest quest = ledger.generate(player, now, templates, "CHRONICLES").quests.getFirst();
            ledger.accept(player, quest.id, now);
            ledger.progress(player, quest.id, quest.template.quantity(), now);
            ledger.complete(player, quest.id, now, 0, 0, 0);
        }
        DailyLedger.Round last = ledger.account(player).round;
        long tomorrow = now;
        // Round 368 is refused with IllegalStateException; history stays at 366 and the current
        // round is the same object, its last quest never accepted and still AVAILABLE.
        assertThrows(IllegalStateException.class, () -> ledger.generate(player, tomorrow, templates, "CHRONICLES"));
        assertEquals(366, ledger.account(player).history.size());
        assertTrue(ledger.account(player).round == last && last.quests.getLast().state == DailyRules.State.AVAILABLE);
        // A copy of the ledger still holds all 366 archived rounds.
        assertEquals(366, ledger.copy().account(player).history.size(), "the ledger still loads");
    }

    @Test void theDailyScreenShowsTheRoundItsHistoryAndGoesBack() throws Exception {
        start(s -> {});
        DailyLedger.Round yesterday = round(world.author);
        // Starts a second day so yesterday's round is in the history the screen shows.
        endDay(world.author);
        DailyService.ensure(world.author);
        openDaily(world.author);
        assertTrue(world.game.client().screen instanceof DailyScreen);
        String shown = world.shown();
        for (DailyLedger.Quest quest : round(world.author).quests) assertTrue(shown.contains(quest.template.title()), quest.template.title());
        // The reset countdown is the reset_in text followed by hh:mm:ss digits.
        assertTrue(shown.matches("(?s).*" + translated("daily.contracts.reset_in", "") + "\\d\\d:\\d\\d:\\d\\d.*"));
        String title = round(world.author).quests.getFirst().template.title();
        AbstractWidget first = daily("accept", 0);
        // The mouse is 100 pixels left of the first accept button, over the quest row, so the
        // title is drawn twice: in the row and in its tooltip.
        List<String> hovered = world.game.client().render(first.getX() - 100, first.getY() + 2).drawnText();
        assertEquals(2, hovered.stream().filter(line -> line.startsWith(title)).count(), "the row and its tooltip");

        press("history", 0);
        assertTrue(world.shown().contains(yesterday.quests.getLast().template.title()));
        // archive_scroll with 1 and 1 for the single archived round.
        assertTrue(world.shown().contains(translated("daily.contracts.archive_scroll", 1, 1)));
        press("back", 0);
        assertTrue(world.game.client().screen instanceof ContractsScreen);

        world.press("daily");
        // Accepted on the server only. After 100 ticks the screen shows 4 accept buttons instead
        // of 5, which shows it polled the server.
        data().ledger.accept(world.author.getUUID(), round(world.author).quests.getFirst().id, System.currentTimeMillis());
        world.game.tick(100);
        assertEquals(4, world.widgets().stream().filter(w -> Component.translatable("daily.contracts.accept").equals(w.getMessage())).count(), "the screen polls");

        // With the player removed the request gets no answer, and the pressed accept button is
        // disabled.
        world.game.server().getPlayerList().remove(world.author);
        press("accept", 0);
        assertFalse(daily("accept", 0).active);
        // Waits the full 5 s; the following client tick must enable the buttons again.
        Thread.sleep(5_000);
        world.game.client().tick();
        assertTrue(daily("accept", 0).active, "an unanswered request frees the buttons after 5 s");
    }

    @Test void survivorsAcceptAndDeliverPlainItemsPaidThroughTheJournal() throws Exception {
        start(s -> s.emeraldFallback = true);
        DailyLedger.Quest quest = delivery(world.author, 10);
        openDaily(world.author);
        // In creative, accepting is refused with the survival_only message.
        world.author.setGameMode(GameType.CREATIVE);
        press("accept", 0);
        assertTrue(world.shown().contains(translated("daily.contracts.survival_only")));
        world.author.setGameMode(GameType.SURVIVAL);
        press("accept", 0);
        // 5 named planks plus 9 plain make 14, yet delivery of 10 fails because named items are
        // not taken.
        ItemStack named = new ItemStack(Items.OAK_PLANKS, 5);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Heirloom"));
        world.author.getInventory().add(named);
        world.author.getInventory().add(new ItemStack(Items.OAK_PLANKS, 9));
        press("deliver", 0);
        assertTrue(world.shown().contains(translated("gui.contracts.insufficient_items")));
        assertEquals(DailyRules.State.ACTIVE, quest.state);
        // One more plain plank makes 10 plain; delivery takes those and leaves the 5 named.
        world.author.getInventory().add(new ItemStack(Items.OAK_PLANKS, 1));
        press("deliver", 0);
        assertEquals(DailyRules.State.PAID, round(world.author).quests.getFirst().state);
        assertEquals(5, count(world.author, Items.OAK_PLANKS), "only the named planks are left");
        assertEquals(quest.gross / 100, count(world.author, Items.EMERALD));
        // After payment the receipt is in the player's .dat under NeoForgeData and the journal
        // entry is gone.
        var file = NbtIo.readCompressed(folder.resolve("world/playerdata/" + world.author.getUUID() + ".dat"), NbtAccounter.unlimitedHeap());
        assertTrue(file.getCompound("NeoForgeData").contains(DailyRewardJournal.RECEIPT), "the receipt is in the player file");
        assertNull(data().journal(world.author.getUUID()));
    }

    @Test void chroniclesPaysTheWalletAndTheSinglePlayerHostKeepsItsReceiptInLevelDat() throws Exception {
        start(s -> {}, "cronicasrp");
        ServerPlayer host = world.game.login(Game.HOST, false);
        // Balance 100 and progress (10, 4) so the payment's effect on both can be checked.
        host.setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, "Host", 100, new RpProgress(10, 4)));
        DailyLedger.Quest quest = delivery(host, 3);
        data().ledger.accept(host.getUUID(), quest.id, System.currentTimeMillis());
        host.getInventory().add(new ItemStack(Items.OAK_PLANKS, 3));
        world.open(host);
        // Delivered through DailyService directly rather than through the screen.
        DailyService.deliver(host, quest.id);
        CharacterProfile paid = host.getData(ModAttachments.PROFILE.get());
        // The wallet grows by gross, so a gross of 750 gives 850; progress becomes 10 plus the
        // difficulty's reputation, and 4 becomes 5.
        assertEquals(100 + quest.gross, paid.balance());
        assertEquals(new RpProgress(10 + data().ledger.settings.reputation(quest.template.difficulty()), 5), paid.progress());
        // A single-player host's data lives in level.dat under Data.Player, so the receipt is
        // looked for there.
        var level = NbtIo.readCompressed(folder.resolve("world/level.dat"), NbtAccounter.unlimitedHeap());
        assertTrue(level.getCompound("Data").getCompound("Player").getCompound("NeoForgeData").contains(DailyRewardJournal.RECEIPT));
    }

    @Test void aCutOffPaymentFinishesAtTheNextLoginAndAFailedOneWaitsForRetry() throws Exception {
        start(s -> s.emeraldFallback = true);
        DailyLedger.Quest quest = delivery(world.author, 2);
        openDaily(world.author);
        press("accept", 0);
        world.author.getInventory().add(new ItemStack(Items.OAK_PLANKS, 2));
        Path playerdata = folder.resolve("world/playerdata");
        // The playerdata folder is replaced by a plain file so the player file cannot be written.
        if (Files.exists(playerdata)) Files.walk(playerdata).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        Files.writeString(playerdata, "in the way");
        press("deliver", 0);
        // The journal is kept while the receipt cannot be saved, yet the planks are already taken.
        assertTrue(data().journal(world.author.getUUID()) != null, "the journal is kept while the receipt cannot be saved");
        assertEquals(0, count(world.author, Items.OAK_PLANKS));
        // With the path free again, logging back in finishes the payment once: journal cleared,
        // reward paid, emeralds given, no planks taken a second time.
        Files.delete(playerdata);
        world.game.logout(world.author);
        ServerPlayer back = world.game.login("Author", false);
        assertNull(data().journal(back.getUUID()));
        assertTrue(data().ledger.rewards.get(quest.id).paid);
        assertEquals(quest.gross / 100, count(back, Items.EMERALD));
        assertEquals(0, count(back, Items.OAK_PLANKS), "the items were taken once");

        // Any non-delivery quest of the other player, completed straight through the ledger and
        // DailyService.
        DailyLedger.Quest mining = round(world.worker).quests.stream().filter(q -> q.template.category() != DailyRules.Category.DELIVERY).findFirst().orElseThrow();
        data().ledger.accept(world.worker.getUUID(), mining.id, System.currentTimeMillis());
        data().ledger.progress(world.worker.getUUID(), mining.id, mining.template.quantity(), System.currentTimeMillis());
        // All 36 main inventory slots full of dirt, so the emeralds cannot be handed over and the
        // reward records inventory_full.
        for (int slot = 0; slot < 36; slot++) world.worker.getInventory().items.set(slot, new ItemStack(Items.DIRT, 64));
        DailyService.complete(world.worker, mining.id, false);
        DailyService.retry(world.worker);
        DailyLedger.Reward reward = data().ledger.rewards.get(mining.id);
        assertEquals("daily.contracts.inventory_full", reward.error);
        world.play(world.worker);
        openDaily(world.worker);
        // Freeing slot 0 lets the retry button pay in full.
        world.worker.getInventory().items.set(0, ItemStack.EMPTY);
        press("retry", 0);
        assertTrue(reward.paid);
        assertEquals(mining.gross / 100, count(world.worker, Items.EMERALD));

        // A Chronicles payment cut off before its receipt is saved is finished once at the next start.
        world.game.stop();
        world = new BoardTesting(folder, "cronicasrp");
        ServerPlayer chronicler = world.game.login("Chronicler", false);
        // Balance 0, so afterwards the balance equals exactly what was paid.
        chronicler.setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, "Chronicler", 0, new RpProgress(0, 0)));
        DailyLedger.Quest hunt = round(chronicler).quests.stream().filter(q -> q.template.category() != DailyRules.Category.DELIVERY).findFirst().orElseThrow();
        data().ledger.accept(chronicler.getUUID(), hunt.id, System.currentTimeMillis());
        data().ledger.progress(chronicler.getUUID(), hunt.id, hunt.template.quantity(), System.currentTimeMillis());
        // The player file is blocked again before the payment is made.
        Files.walk(playerdata).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        Files.writeString(playerdata, "in the way");
        DailyService.complete(chronicler, hunt.id, false);
        DailyService.retry(chronicler);
        assertTrue(data().journal(chronicler.getUUID()) != null);
        Files.delete(playerdata);
        // Stopped while the journal is still pending; the next start must finish it.
        world.game.stop();
        world = new BoardTesting(folder, "cronicasrp");
        ServerPlayer restarted = world.game.login("Chronicler", false);
        assertNull(data().journal(restarted.getUUID()));
        assertTrue(data().ledger.rewards.get(hunt.id).paid);
        // Starting from 0, a balance equal to net shows the reward was paid once, not twice.
        assertEquals(data().ledger.rewards.get(hunt.id).net, restarted.getData(ModAttachments.PROFILE.get()).balance(), "paid once");
    }

    @Test void everyPaidRewardPlaysItsFinaleAndTheRoundEndsWithTheAllCompleteReward() throws Exception {
        start(s -> s.emeraldFallback = true);
        // Resets the cinematic state and turns it on at full volume.
        DailyCinematic.reset();
        DailyCinematic.preferences().enabled = true;
        DailyCinematic.preferences().volume = 1;
        openDaily(world.author);
        // Accepts, fills and completes each of the five quests; one retry then pays them all.
        for (DailyLedger.Quest quest : round(world.author).quests) {
            data().ledger.accept(world.author.getUUID(), quest.id, System.currentTimeMillis());
            data().ledger.progress(world.author.getUUID(), quest.id, quest.template.quantity(), System.currentTimeMillis());
            DailyService.complete(world.author, quest.id, false);
        }
        DailyService.retry(world.author);
        assertTrue(round(world.author).quests.stream().allMatch(q -> q.state == DailyRules.State.PAID));
        DailyLedger.Reward all = data().ledger.rewards.values().stream().filter(r -> r.difficulty == DailyRules.Difficulty.ALL).findFirst().orElseThrow();
        assertTrue(all.paid);
        // Six finales wait: one per quest plus the all-complete reward.
        assertEquals(6, DailyCinematic.pending());

        // No screen open, so the frame shows the cinematic alone.
        world.game.client().setScreen(null);
        // True when any pixel of the 640 by 360 frame has the single ARGB value the test takes for
        // the skip hint's text.
        java.util.function.Function<GuiGraphics, Boolean> inked = frame -> java.util.Arrays.stream(frame.image().getRGB(0, 0, 640, 360, null, 0, 640)).anyMatch(rgb -> rgb == 0xFF8B795A);
        GuiGraphics frame = world.game.client().render(0, 0);
        assertFalse(inked.apply(frame), "the first frame's text is not opaque");
        // Renders frames for up to 3 s until the first sound plays, by which time the hint has
        // faded in.
        long until = System.nanoTime() + 3_000_000_000L;
        while (DailyCinematic.soundsPlayed() == 0 && System.nanoTime() < until) { frame = world.game.client().render(0, 0); BoardTesting.pause(); }
        assertTrue(inked.apply(frame), "the faded-in skip hint");
        assertTrue(DailyCinematic.active());
        assertEquals(1, DailyCinematic.soundsPlayed());
        // Each played sound's sounds.json entry must list at least one file, and each file must
        // exist as an .ogg under that namespace's sounds folder.
        for (var played : world.game.client().getSoundManager().played()) {
            ResourceLocation id = played.sound().getLocation();
            var sounds = JsonParser.parseString(new String(getClass().getResourceAsStream("/assets/" + id.getNamespace() + "/sounds.json").readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            var files = sounds.getAsJsonObject(id.getPath()).getAsJsonArray("sounds");
            assertFalse(files.isEmpty(), id.toString());
            for (var file : files) {
                ResourceLocation name = ResourceLocation.parse(file.getAsString());
                assertNotNull(getClass().getResource("/assets/" + name.getNamespace() + "/sounds/" + name.getPath() + ".ogg"), name.toString());
            }
        }
        assertTrue(world.game.client().render(0, 0).drawnText().contains(translated("daily.contracts.complete_title")));
        // The key pressed is expected to skip; the client tick that follows applies it.
        world.game.client().pressKey(259, 0);
        world.game.client().tick();
        assertFalse(DailyCinematic.active(), "the skip key skips it");
        assertTrue(data().ledger.rewards.values().stream().allMatch(r -> r.notified), "each finale was acknowledged");

        // With the cinematic off, a received finale goes to the action bar instead.
        DailyCinematic.preferences().enabled = false;
        DailyCinematic.receive("{\"id\":\"" + java.util.UUID.randomUUID() + "\",\"difficulty\":\"EASY\",\"title\":\"Dig\",\"money\":500,\"reputation\":0,\"total\":500,\"tax\":0,\"currency\":\"EMERALD\",\"day\":1}");
        assertTrue(world.game.client().player.actionBar().getLast().getString().startsWith(translated("daily.contracts.complete_title")));
        // Restores the enabled preference changed just above.
        DailyCinematic.preferences().enabled = true;
    }

    @Test void theVisualsTabSavesEachChoiceAtOnce() throws Exception {
        start(s -> {});
        openDaily(world.author);
        press("visuals", 0);
        assertTrue(world.game.client().screen instanceof DailyVisualScreen);
        boolean before = DailyCinematic.preferences().simplified;
        // The label matching the current simplified value is pressed on its last widget; the saved
        // file must then hold the opposite value.
        String label = before ? "on" : "off";
        press(label, (int) world.widgets().stream().filter(w -> Component.translatable("daily.contracts." + label).equals(w.getMessage())).count() - 1);
        Path file = folder.resolve("config/contracts-daily-visuals.json");
        assertTrue(Files.isRegularFile(file));
        assertEquals(!before, DailyVisualPreferences.load().simplified);
        // The enabled choice is saved unchanged alongside it.
        assertEquals(DailyCinematic.preferences().enabled, DailyVisualPreferences.load().enabled);
    }

    @Test void theDailyFileReloadsRefusesBadDataAndAFailedSaveStopsPayments() throws Exception {
        start(s -> {});
        var ids = round(world.author).quests.stream().map(q -> q.id).toList();
        // After a stop the data file exists, and a restart gives back the same quest ids in the
        // same order.
        world.game.stop();
        Path file = folder.resolve("world/data/contracts_daily_quests.dat");
        assertTrue(Files.isRegularFile(file));
        world = new BoardTesting(folder);
        assertEquals(ids, round(world.author).quests.stream().map(q -> q.id).toList());
        world.game.stop();

        // A corrupt file makes DailyData.get throw a message about the backup, and stopping leaves
        // the file untouched.
        Files.writeString(file, "garbage");
        world = new BoardTesting(folder);
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> DailyData.get(world.game.server()));
        assertTrue(refused.getMessage().contains("preserve the world backup"));
        world.game.stop();
        assertEquals("garbage", Files.readString(file));

        Files.delete(file);
        world = new BoardTesting(folder);
        // The data file is replaced by a folder holding a file, so persisting cannot write.
        Files.delete(file);
        Files.createDirectories(file).resolve("blocker").toFile().createNewFile();
        data().ledger.accept(world.author.getUUID(), round(world.author).quests.getFirst().id, System.currentTimeMillis());
        // After the failed persist, retry refuses with storage_error, so nothing is paid while the
        // data cannot be saved.
        assertThrows(IllegalStateException.class, () -> data().persist(world.game.server()));
        IllegalStateException frozen = assertThrows(IllegalStateException.class, () -> DailyService.retry(world.author));
        assertEquals("daily.contracts.storage_error", frozen.getMessage());
    }

    @Test void loggingOutCheckpointsTheDailyData() throws Exception {
        start(s -> {});
        DailyLedger.Quest quest = round(world.worker).quests.getFirst();
        data().ledger.accept(world.worker.getUUID(), quest.id, System.currentTimeMillis());
        // Logging out alone must save the daily data.
        world.game.logout(world.worker);
        var saved = NbtIo.readCompressed(folder.resolve("world/data/contracts_daily_quests.dat"), NbtAccounter.unlimitedHeap());
        // The saved NBT keeps the ledger as UTF-8 JSON bytes in data.payload.
        DailyLedger ledger = DailyLedger.fromJson(new String(saved.getCompound("data").getByteArray("payload"), java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(DailyRules.State.ACTIVE, ledger.quest(world.worker.getUUID(), quest.id).state);
    }
}
