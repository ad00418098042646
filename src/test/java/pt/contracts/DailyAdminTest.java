/*
 * Tests the administration side of the daily quests: who may administer or govern, the settings
 * and policy forms, the template catalogue, the audit log with repairs and payout retries, and the
 * treasury tax. A test may first call `settings` to write settings.json, then calls `start` to
 * build the world and the client-side `DailyScreens`. It drives the forms and reads the outcome
 * from `DailyData`'s `DailyLedger`. The provider registry and `CrownDailyApi`'s recorded lists are
 * static, so `stop` clears them after each test.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.contracts.BoardTesting.count;
import static pt.contracts.DailyScreens.tr;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.client.DailyAdminScreen;
import pt.contracts.client.DailyScreen;
import pt.contracts.daily.DailyCatalog;
import pt.contracts.daily.DailyData;
import pt.contracts.daily.DailyLedger;
import pt.contracts.daily.DailyNetwork;
import pt.contracts.daily.DailyPermissions;
import pt.contracts.daily.DailyRules;
import pt.contracts.daily.DailyRules.Category;
import pt.contracts.daily.DailyService;
import pt.crownledger.api.CrownDailyApi;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.cronicasrp.domain.RpProgress;
import pt.realmcouncil.CouncilData;

class DailyAdminTest {
    @TempDir Path folder;
    private BoardTesting world;
    private DailyScreens ui;
    private DailyPermissions.Provider provider;

    @AfterEach void stop() {
        // Only the registered instance itself can unregister, so the field keeps the exact lambda
        // that was registered.
        if (provider != null) DailyPermissions.unregister(provider);
        // `preflights` and `credits` collect every tax check and credit; clearing them keeps one
        // test's entries out of the next test's assertions.
        CrownDailyApi.preflights().clear();
        CrownDailyApi.credits().clear();
        // `world` is still null when `settings` failed before `start`.
        if (world != null) world.game.stop();
    }

    /** A world with the board; the Author holds the client and is an operator, the Worker is not. */
    private void start(String... mods) {
        world = new BoardTesting(folder, mods);
        world.game.server().getPlayerList().op(world.author.getGameProfile());
        ui = new DailyScreens(world);
    }

    /** The settings the ledger starts from, as the server's config file gives them; written before the world starts. */
    private void settings(Consumer<DailyRules.Settings> change) throws IOException {
        DailyRules.Settings settings = new DailyRules.Settings();
        change.accept(settings);
        Files.createDirectories(catalogFolder());
        // The ledger's own Gson writes the file, so the field names match what the ledger reads
        // back.
        Files.writeString(catalogFolder().resolve("settings.json"), DailyLedger.JSON.toJson(settings));
    }

    private Path catalogFolder() { return folder.resolve("config/contracts-daily-quests"); }
    private DailyLedger ledger() { return DailyData.get(world.game.server()).ledger; }
    private String shown() { return world.shown(); }

    private DailyLedger.Quest quest(ServerPlayer player, String template) {
        // Takes the first quest in the player's current round whose template id matches;
        // `orElseThrow` fails the test if the round did not draw that template.
        return ledger().account(player.getUUID()).round.quests.stream().filter(q -> q.template.id().equals(template)).findFirst().orElseThrow();
    }

    /** Presses the action button of a quest's row on the daily screen. */
    private void act(DailyLedger.Quest quest, String action) {
        var button = ui.beside(quest.template.title());
        // Checking the label first makes a quest in an unexpected state fail here, rather than
        // clicking some other action.
        assertEquals(tr(action), button.getMessage().getString());
        ui.click(button);
    }

    /** A request the screen has no button for, sent the way the screen sends its own. */
    private void request(String operation, JsonObject body) {
        BoardTesting.pause();
        DailyNetwork.request(operation, body);
    }

    private void mandate(ServerPlayer holder, long claimedAt, long beginsAt, long endsAt) {
        // The three times are epoch milliseconds: when the mandate was claimed, when it begins and
        // when it ends.
        CouncilData.get(world.game.server()).state.mandate = new CouncilData.Mandate(holder.getUUID(), holder.getGameProfile().getName(), claimedAt, beginsAt, endsAt);
    }

    private void repair(ServerPlayer player, DailyLedger.Quest quest, int progress, String reason) {
        ui.set("player", player.getUUID().toString());
        ui.set("quest", quest.id.toString());
        ui.set("progress", Integer.toString(progress));
        ui.set("reason", reason);
        ui.press("save");
    }

    // 1. Permissions

    @Test void operatorsAdministerUntilRealmAdminIsLoadedAndTheServerRefusesEveryoneElse() {
        start();
        ui.open(world.author);
        assertTrue(ui.button("admin").active && ui.button("government").active, "an operator administers and so governs");
        ui.press("admin");
        assertInstanceOf(DailyAdminScreen.class, world.game.client().screen);

        // "realmadmin" is enabled while the admin screen is open, so the next save is judged under
        // the new rule.
        world.game.enable("realmadmin");
        ui.press("save");
        assertTrue(shown().contains(tr("forbidden")), "realmadmin takes administration away from operators");
        ui.press("back");
        // Operators lose both tabs, since governing came with administering.
        assertFalse(ui.button("admin").active || ui.button("government").active);

        world.game.disable("realmadmin");
        world.play(world.worker);
        ui.open(world.worker);
        assertFalse(ui.button("admin").active || ui.button("government").active);
        ui.press("admin");
        assertInstanceOf(DailyScreen.class, world.game.client().screen, "a shut tab does nothing");
        // The forged request carries the current revision, so only the permission check can refuse
        // it; an empty audit shows nothing was written.
        JsonObject forged = new JsonObject();
        forged.addProperty("revision", ledger().revision);
        forged.add("settings", DailyLedger.JSON.toJsonTree(new DailyRules.Settings()));
        request("settings", forged);
        assertTrue(shown().contains(tr("forbidden")));
        assertTrue(ledger().audit.isEmpty());
    }

    @Test void aRegisteredProviderAloneDecidesAndOnlyItselfUnregisters() {
        start();
        provider = player -> player.getUUID().equals(world.worker.getUUID());
        DailyPermissions.register(provider);
        // A second registration is refused while one provider is held, and a different lambda
        // cannot unregister the held one.
        assertThrows(IllegalStateException.class, () -> DailyPermissions.register(player -> true));
        assertThrows(IllegalStateException.class, () -> DailyPermissions.unregister(player -> true));

        ui.open(world.author);
        assertFalse(ui.button("admin").active, "the operator is not the provider's choice");
        request("reload", new JsonObject());
        assertTrue(shown().contains(tr("forbidden")));

        world.game.enable("realmadmin");
        world.play(world.worker);
        ui.open(world.worker);
        // The provider's answer overrides both the operator rule and "realmadmin".
        assertTrue(ui.button("admin").active, "the provider's choice, realmadmin or not");
        ui.press("admin");
        ui.press("save");
        assertTrue(shown().contains(tr("settings_saved")));
        assertEquals(world.worker.getUUID(), ledger().audit.getFirst().actor());

        world.game.server().getPlayerList().op(world.worker.getGameProfile());
        DailyPermissions.unregister(provider);
        // The worker is now an operator, yet a provider that throws still denies, so the exception
        // is not answered with the operator rule.
        provider = player -> { throw new IllegalStateException("broken provider"); };
        DailyPermissions.register(provider);
        ui.press("back");
        assertFalse(ui.button("admin").active, "a failing provider denies, operator or not");
    }

    // 2. Settings

    @Test void theSettingsFormPagesAndSavesEveryKindOfFieldAndTheNextRoundUsesThem() {
        start();
        ui.open(world.author);
        ui.press("admin");
        // Money fields take a comma or a dot and become cents, "12,34" → 1234, "15.5" → 1550,
        // "250.00" → 25 000; "06:30" becomes minute 390 of the day.
        ui.set("easyMin", "12,34");
        ui.set("easyMax", "15.5");
        ui.set("dailyCap", "250.00");
        ui.set("resetMinute", "06:30");
        ui.set("easyCount", "3");
        ui.set("mediumCount", "1");
        ui.set("progressNotices", tr("on"));
        ui.set("enable.COMBAT", tr("off"));
        ui.set("enable.DELIVERY", tr("off"));
        ui.press("save");
        assertTrue(shown().contains(tr("settings_saved")), shown());

        DailyRules.Settings saved = ledger().settings;
        // `hardCount` was left alone at 1, so the counts 3 + 1 + 1 still total five.
        assertEquals(List.of(1234L, 1550L, 25_000L, 390, 3, 1, 1, true), List.of(saved.easyMin, saved.easyMax, saved.dailyCap, saved.resetMinute, saved.easyCount, saved.mediumCount, saved.hardCount, saved.progressNotices));
        // Turning off COMBAT and DELIVERY leaves the four other categories enabled.
        assertEquals(EnumSet.of(Category.MINING, Category.FARMING, Category.FISHING, Category.EXPLORATION), saved.enabled);
        assertEquals("admin_settings", ledger().audit.getFirst().operation());
        assertEquals("12.34", ui.value("easyMin"));
        assertEquals("06:30", ui.value("resetMinute"));
        assertEquals(tr("off"), ui.field("enable.COMBAT").getMessage().getString());

        ServerPlayer newcomer = world.game.login("Newcomer", false);
        DailyLedger.Round round = ledger().account(newcomer.getUUID()).round;
        assertEquals(25_000L, round.cap);
        // The reset instant falls 390 × 60 000 = 23 400 000 ms into the day.
        assertEquals(390 * 60_000L, Math.floorMod(round.resetAt, DailyRules.DAY));
        assertEquals(List.of(3L, 1L, 1L), List.of(DailyRules.Difficulty.EASY, DailyRules.Difficulty.MEDIUM, DailyRules.Difficulty.HARD).stream()
                .map(d -> round.quests.stream().filter(q -> q.template.difficulty() == d).count()).toList());
        for (DailyLedger.Quest quest : round.quests) {
            assertTrue(saved.enabled.contains(quest.template.category()), quest.template.id());
            // Easy rewards are drawn between the saved bounds of 1234 and 1550 cents.
            if (quest.template.difficulty() == DailyRules.Difficulty.EASY) assertTrue(quest.gross >= 1234 && quest.gross <= 1550, "easy reward " + quest.gross);
        }
    }

    @Test void invalidValuesAndSavesAgainstAnOldRevisionAreRefused() {
        start();
        world.game.server().getPlayerList().op(world.worker.getGameProfile());
        ui.open(world.author);
        ui.press("admin");
        ui.set("easyMin", "10.005");
        ui.press("save");
        assertTrue(shown().contains(tr("invalid_request")), "three decimals never leave the form");
        ui.set("easyMin", "11");
        ui.set("easyCount", "3");
        ui.press("save");
        assertTrue(shown().contains(tr("invalid_request")), "3 + 2 + 1 quests is not five");
        // Revision 0 and the default `easyCount` of 2 show that neither refused save changed
        // anything.
        assertEquals(0, ledger().revision);
        assertEquals(2, ledger().settings.easyCount);

        ui.set("easyCount", "1");
        // With `easyCount` 1, the default `mediumCount` 2 and `hardCount` 2, the total is five
        // again, so only the revision can refuse the next save.
        ui.set("hardCount", "2");
        world.open(world.worker);
        BoardTesting.pause();
        // The worker, now an operator, reloads the catalogue, which raises the revision past the
        // one the author's form holds.
        DailyService.request(world.worker, "reload", "{}");
        ui.press("save");
        assertTrue(shown().contains(tr("stale_policy")));
        assertEquals(1, ledger().settings.hardCount);
        ui.press("save");
        assertTrue(shown().contains(tr("settings_saved")), "the edits stay for a second try on the new revision");
        // "11" in `easyMin` is stored as 1100 cents.
        assertEquals(List.of(1, 2, 1100L), List.of(ledger().settings.easyCount, ledger().settings.hardCount, ledger().settings.easyMin));
    }

    @Test void settingsKeepingATaxAboveZeroNeedTheTreasury() {
        start("kingdomtreasury");
        ui.open(world.author);
        ui.press("admin");
        ui.press("policy");
        // The tax is entered in percent, so 5 becomes 500 basis points.
        ui.set("taxBps", "5");
        ui.press("save");
        assertEquals(500, ledger().settings.taxBps);

        world.game.disable("kingdomtreasury");
        ui.press("settings");
        ui.set("dailyCap", "400");
        ui.press("save");
        // With the treasury gone, even an unrelated change is refused while `taxBps` stays above
        // zero, and `dailyCap` keeps its default of 30 000.
        assertTrue(shown().contains(tr("treasury_error")));
        assertEquals(30_000L, ledger().settings.dailyCap);
        ui.press("policy");
        // Once the tax is zeroed, the same cap edit saves: 400 → 40 000 cents.
        ui.set("taxBps", "0");
        ui.press("save");
        ui.press("settings");
        ui.set("dailyCap", "400");
        ui.press("save");
        assertEquals(40_000L, ledger().settings.dailyCap);
    }

    // 3. Templates

    @Test void theCatalogueSearchesAndPagesAndANewTemplateIsSaved() {
        start();
        ui.open(world.author);
        ui.press("admin");
        ui.press("catalog");
        assertTrue(shown().contains("contracts:catch_fish") && shown().contains("1 / 3"), shown());
        // "›" moves to the next of the three catalogue pages.
        ui.click(ui.labelled("›"));
        assertTrue(shown().contains("contracts:harvest_carrots") && !shown().contains("contracts:catch_fish") && shown().contains("2 / 3"));
        // The upper-case query still finds "contracts:mine_stone", so search ignores case, and the
        // one match fits on a single page.
        ui.type(ui.textField(), "STONE");
        ui.press("search");
        assertTrue(shown().contains("contracts:mine_stone") && !shown().contains("contracts:harvest_carrots") && shown().contains("1 / 1"));

        ui.press("new_template");
        ui.set("id", "contracts:royal_salmon");
        ui.set("title", "Royal salmon");
        ui.set("category", tr("category.fishing"));
        ui.set("difficulty", tr("difficulty.medium"));
        ui.set("target", "minecraft:salmon");
        ui.set("quantity", "6");
        // An empty reward is saved as −1, and the fishing template gets `ROD_CATCH` validation
        // without a field for it.
        ui.set("reward", "");
        ui.set("weight", "5");
        ui.press("save");
        assertTrue(shown().contains(tr("template_saved")), shown());
        assertEquals(new DailyRules.Template("contracts:royal_salmon", "Royal salmon", Category.FISHING, DailyRules.Difficulty.MEDIUM, "minecraft:salmon", 6, -1, 5,
                Set.of(), Set.of(), Set.of(), true, DailyRules.Validation.ROD_CATCH), ledger().overrides.get("contracts:royal_salmon"));

        ui.press("catalog");
        ui.type(ui.textField(), "royal");
        ui.press("search");
        assertTrue(shown().contains("Royal salmon"));
    }

    @Test void aSavedTemplateOverridesTheConfigAndDatapackOnesAndReloadRereadsTheFolder() throws IOException {
        start();
        Path stone = catalogFolder().resolve("stone.json"), extra = catalogFolder().resolve("extra.json");
        // These files are written after the world started, so the extra template shows only after
        // a reload.
        Files.writeString(stone, DailyLedger.JSON.toJson(new DailyRules.Template("contracts:mine_stone", "Quarry of the config", Category.MINING, DailyRules.Difficulty.EASY,
                "minecraft:stone", 20, -1, 10, Set.of(), Set.of(), Set.of(), true, null)));
        Files.writeString(extra, DailyLedger.JSON.toJson(new DailyRules.Template("contracts:config_extra", "Extra from the config", Category.MINING, DailyRules.Difficulty.HARD,
                "minecraft:coal_ore", 50, -1, 10, Set.of(), Set.of(), Set.of(), true, null)));
        ui.open(world.author);
        ui.press("admin");
        ui.press("catalog");
        assertFalse(shown().contains("contracts:config_extra"));
        ui.press("reload");
        assertTrue(shown().contains(tr("catalog_reloaded")) && shown().contains("contracts:config_extra"));
        assertEquals("catalog_reload", ledger().audit.getFirst().operation());

        ui.type(ui.textField(), "mine_stone");
        ui.press("search");
        assertTrue(shown().contains("Quarry of the config"), "the config file overrides the datapack");
        ui.click(ui.beside("contracts:mine_stone"));
        ui.set("title", "Quarry of the crown");
        ui.set("difficulty", tr("difficulty.hard"));
        ui.press("save");
        assertTrue(shown().contains(tr("template_saved")), shown());
        // The second save starts from the first one's result.
        ui.set("quantity", "40");
        ui.press("save");
        // The file is rewritten and the extra one deleted before the reload, so the saved override
        // must win over the changed file.
        Files.writeString(stone, Files.readString(stone).replace("Quarry of the config", "Quarry rewritten"));
        Files.delete(extra);
        ui.press("catalog");
        ui.press("reload");
        assertTrue(shown().contains("Quarry of the crown"), shown());
        List<DailyRules.Template> all = DailyCatalog.all(ledger());
        DailyRules.Template saved = all.stream().filter(t -> t.id().equals("contracts:mine_stone")).findFirst().orElseThrow();
        assertEquals(List.of("Quarry of the crown", DailyRules.Difficulty.HARD, 40), List.of(saved.title(), saved.difficulty(), saved.quantity()), "a second save keeps the first one's edits");
        assertTrue(all.stream().noneMatch(t -> t.id().equals("contracts:config_extra")), "a removed file is gone after the reload");
    }

    // 4. Audit and repair

    @Test void theAuditTabShowsTheLatestChangesWithActorAndDetails() {
        start();
        ui.open(world.author);
        ui.press("admin");
        ui.set("dailyCap", "350");
        ui.press("save");
        request("reload", new JsonObject());
        ui.press("audit");
        // Audit entries are drawn as "… · operation" with the actor's UUID on the next line; the
        // hover text carries the details.
        List<String> lines = world.game.client().render(0, 0).drawnText();
        int reload = lines.indexOf(lines.stream().filter(l -> l.endsWith(" · catalog_reload")).findFirst().orElseThrow());
        int settings = lines.indexOf(lines.stream().filter(l -> l.endsWith(" · admin_settings")).findFirst().orElseThrow());
        assertTrue(reload < settings, "newest first");
        assertEquals(world.author.getUUID().toString(), lines.get(reload + 1));
        assertTrue(ui.hovering(" · catalog_reload").contains("Server file templates reloaded"));
        // The 350 entered is recorded in cents as 35000.
        assertTrue(ui.hovering(" · admin_settings").contains("\"dailyCap\":35000"));
    }

    @Test void aRepairNeedsAReasonOfEightCharactersAnOnlinePlayerAndAnActiveQuestThatIsNotADelivery() throws IOException {
        // Only these two categories are enabled, so the worker's round draws both `mine_stone` and
        // `deliver_wheat`.
        settings(s -> s.enabled = EnumSet.of(Category.MINING, Category.DELIVERY));
        start();
        DailyLedger.Quest mining = quest(world.worker, "contracts:mine_stone"), delivery = quest(world.worker, "contracts:deliver_wheat");
        openRepair(mining, delivery);

        // Trimmed, "crashed" has seven characters, one short of the eight required.
        repair(world.worker, mining, 5, "  crashed  ");
        assertTrue(shown().contains(tr("invalid_request")));
        repair(world.worker, delivery, 5, "rollback");
        assertTrue(shown().contains(tr("invalid_request")));
        // Neither refused repair changed any progress.
        assertEquals(List.of(0, 0), List.of(quest(world.worker, "contracts:mine_stone").progress, quest(world.worker, "contracts:deliver_wheat").progress));

        repair(world.worker, mining, 5, "rollback");
        assertTrue(shown().contains(tr("repair_saved")));
        assertEquals(5, quest(world.worker, "contracts:mine_stone").progress);
        assertEquals(DailyRules.State.ACTIVE, quest(world.worker, "contracts:mine_stone").state, "less than the quantity is only saved");
        // Details follow "player/quest:old>new:reason", here 0>5.
        assertEquals(world.worker.getUUID() + "/" + mining.id + ":0>5:rollback", ledger().audit.getFirst().details());

        world.game.logout(world.worker);
        repair(world.worker, mining, 6, "rollback");
        // The player must be online for a repair.
        assertTrue(shown().contains(tr("player_offline")));
    }

    /** The worker accepts the quests from the daily screen, then the author opens the Repair form. */
    private void openRepair(DailyLedger.Quest... quests) {
        world.play(world.worker);
        ui.open(world.worker);
        // Each quest must first be accepted, since a repair needs an active quest.
        for (DailyLedger.Quest quest : quests) act(quest, "accept");
        world.play(world.author);
        ui.open(world.author);
        ui.press("admin");
        ui.press("audit");
        ui.press("repair");
    }

    @Test void aFullRepairCompletesAndPaysAndAFailedPayoutIsRetriedFromTheAuditTab() throws IOException {
        settings(s -> s.enabled = EnumSet.of(Category.MINING, Category.DELIVERY));
        start();
        DailyLedger.Quest mining = quest(world.worker, "contracts:mine_stone");
        openRepair(mining);
        repair(world.worker, mining, mining.template.quantity(), "blocks lost in a rollback");
        // Progress equal to the quantity completes the quest, but without "cronicasrp" the payout
        // fails and the reward stays unpaid.
        assertEquals(DailyRules.State.PENDING, quest(world.worker, "contracts:mine_stone").state);
        DailyLedger.Reward reward = ledger().rewards.get(mining.id);
        assertEquals(List.of(mining.gross, false, "daily.contracts.profile_required"), List.of(reward.gross, reward.paid, reward.error));

        ui.press("audit");
        assertTrue(shown().contains(world.worker.getUUID().toString()));
        world.game.enable("cronicasrp");
        world.worker.setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, "Worker the Bold", 0, new RpProgress(0, 0)));
        // The retry button sits beside the failed payout's error on the audit tab.
        ui.click(ui.beside(tr("profile_required")));
        assertEquals(DailyRules.State.PAID, quest(world.worker, "contracts:mine_stone").state);
        assertEquals(mining.gross, world.worker.getData(ModAttachments.PROFILE.get()).balance(), "paid at the full quantity's reward");
        assertFalse(shown().contains(tr("profile_required")));
        // The retry and the repair are both audited.
        assertTrue(shown().contains(" · retry_player") && shown().contains(" · repair_progress"), shown());
    }

    // 5. Governor

    @Test void theMandateHolderSetsTheTaxUpToItsCapOnlyWithTheTreasuryAndTheBonuses() {
        start("realmcouncil");
        long now = System.currentTimeMillis();
        // The mandate began a minute ago and ends in an hour, so it is in force now.
        mandate(world.worker, now - 1_000, now - 60_000, now + 3_600_000);
        world.play(world.worker);
        ui.open(world.worker);
        assertTrue(ui.button("government").active && !ui.button("admin").active);
        ui.press("government");
        ui.set("taxBps", "5");
        ui.press("save");
        // Any tax above zero needs the treasury mod.
        assertTrue(shown().contains(tr("treasury_error")));

        world.game.enable("kingdomtreasury");
        // 25.01 % is 2501 basis points, one above the cap of 2500.
        ui.set("taxBps", "25.01");
        ui.press("save");
        assertTrue(shown().contains(tr("invalid_request")), "above the 25 % cap");
        ui.set("taxBps", "25");
        ui.set("bonus.MINING", "12.5");
        ui.set("bonus.FISHING", "20");
        ui.press("save");
        assertTrue(shown().contains(tr("policy_saved")));
        // Percent becomes basis points: 12.5 → 1250, 20 → 2000, and an unset bonus stays 0.
        assertEquals(List.of(2500, 1250, 2000, 0), List.of(ledger().settings.taxBps, ledger().settings.bonuses.get(Category.MINING),
                ledger().settings.bonuses.get(Category.FISHING), ledger().settings.bonuses.get(Category.COMBAT)));
        // The refused saves left no audit entry, so only the successful one is recorded.
        assertEquals(1, ledger().audit.size());
        assertEquals(List.of("presidential_policy", world.worker.getUUID()), List.of(ledger().audit.getFirst().operation(), ledger().audit.getFirst().actor()));

        world.play(world.author);
        ui.open(world.author);
        ui.press("admin");
        ui.press("audit");
        assertTrue(shown().contains(" · presidential_policy") && shown().contains(world.worker.getUUID().toString()));
    }

    @Test void nobodyElseGovernsAndAnEndedMandateGovernsNoMore() {
        start("realmcouncil");
        ServerPlayer citizen = world.game.login("Citizen", false);
        long now = System.currentTimeMillis();
        mandate(world.worker, now - 1_000, now - 60_000, now + 3_600_000);
        world.play(citizen);
        ui.open(citizen);
        assertFalse(ui.button("government").active);
        JsonObject policy = new JsonObject();
        policy.addProperty("revision", ledger().revision);
        policy.addProperty("taxBps", 0);
        JsonObject bonuses = new JsonObject();
        // 500 basis points, a 5 % bonus, for every category.
        for (Category category : Category.values()) bonuses.addProperty(category.name(), 500);
        policy.add("bonuses", bonuses);
        request("policy", policy);
        assertTrue(shown().contains(tr("forbidden")));

        // This mandate ended one second ago.
        mandate(world.worker, now - 7_200_000, now - 7_300_000, now - 1_000);
        world.play(world.worker);
        ui.open(world.worker);
        assertFalse(ui.button("government").active);
        request("policy", policy);
        assertTrue(shown().contains(tr("forbidden")));
        assertEquals(0, ledger().settings.bonuses.get(Category.MINING));
        assertTrue(ledger().audit.isEmpty());
    }

    // 6. Treasury tax

    @Test void eachPayoutsTaxIsCheckedWithTheTreasuryBeforePayingAndCreditedAfterInWholeEmeralds() throws IOException {
        settings(s -> {
            s.enabled = EnumSet.of(Category.MINING, Category.DELIVERY);
            s.emeraldFallback = true;
            // 1000 basis points is a 10 % tax, and the emerald fallback pays the reward as
            // emeralds.
            s.taxBps = 1000;
        });
        start("kingdomtreasury");
        DailyLedger.Quest wheat = quest(world.worker, "contracts:deliver_wheat");
        world.worker.getInventory().items.set(0, new ItemStack(Items.WHEAT, 20));
        // Every other slot of the 36 is full of dirt, so the payout finds no room for emeralds.
        for (int slot = 1; slot < 36; slot++) world.worker.getInventory().items.set(slot, new ItemStack(Items.DIRT, 64));
        world.play(world.worker);
        ui.open(world.worker);
        act(wheat, "accept");
        act(wheat, "deliver");

        DailyLedger.Reward reward = ledger().rewards.get(wheat.id);
        // Whole emeralds are 100 cents, and the tax is 10 % of them rounded down: a gross of 1234
        // gives 12 emeralds, then 12 × 1000 / 10 000 = 1, a tax of 100 and a net of 1134.
        long taxed = reward.gross / 100 * 1000 / 10_000;
        assertTrue(taxed > 0);
        assertEquals(List.of(taxed * 100, reward.gross - taxed * 100, "EMERALD"), List.of(reward.tax, reward.net, reward.currency));
        CrownDailyApi.Tax tax = new CrownDailyApi.Tax(reward.id, world.worker.getUUID(), "EMERALD", taxed);
        assertEquals(List.of(tax), CrownDailyApi.preflights(), "checked before the emeralds are handed over");
        assertTrue(CrownDailyApi.credits().isEmpty(), "a payout that found no room credits nothing");
        // The wheat was delivered, leaving 4 of the 20, even though no emeralds could be handed
        // over.
        assertEquals(List.of(0L, 4L), List.of(count(world.worker, Items.EMERALD), count(world.worker, Items.WHEAT)));
        assertEquals("daily.contracts.inventory_full", reward.error);

        // Emptying one slot makes room for the emeralds.
        world.worker.getInventory().items.set(1, ItemStack.EMPTY);
        ui.press("retry");
        // The net is paid in whole emeralds, 1134 / 100 = 11 in the example.
        assertEquals(reward.net / 100, count(world.worker, Items.EMERALD));
        assertEquals(List.of(tax), CrownDailyApi.credits());
        // The retry checks the tax again, then credits it exactly once.
        assertEquals(2, CrownDailyApi.preflights().size());
        assertNull(DailyData.get(world.game.server()).journal(world.worker.getUUID()));
        assertEquals(DailyRules.State.PAID, quest(world.worker, "contracts:deliver_wheat").state);
    }
}
