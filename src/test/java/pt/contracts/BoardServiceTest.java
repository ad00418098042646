/*
 * Drives whole-game scenarios for the contract board. Each test starts a fresh Game in a temporary
 * folder through BoardTesting, opens the board by right-clicking it as the author or the worker,
 * and then presses buttons, types into the form or sends a ContractsPackets.Action straight to
 * ContractsService.action. Results are checked in three places: the text the client screen draws,
 * the chat each player was told, and the Ledger that ContractsData holds on the server. The server
 * turns a second action within 50 ms into a plain refresh. So every direct action or key press
 * that follows another action first calls BoardTesting.pause, as press already does for itself.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.contracts.BoardTesting.count;
import static pt.contracts.BoardTesting.give;
import static pt.contracts.BoardTesting.told;
import static pt.contracts.BoardTesting.translated;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.client.ContractsScreen;
import pt.contracts.client.DailyScreen;
import pt.contracts.domain.Ledger;
import pt.contracts.network.ContractsPackets;
import standin.Game;

class BoardServiceTest {
    /**
     * JUnit makes a new folder for each test, so a saved world never carries over from one test to
     * the next.
     */
    @TempDir Path folder;
    private BoardTesting world;
    private Game game;

    /**
     * Each test gets its own world with the board placed and both players logged in. The game is
     * kept in its own field because the restart test swaps it for a new Game.
     */
    @BeforeEach void start() { world = new BoardTesting(folder); game = world.game; }

    /**
     * Two tests stop the game themselves, so a second stop is skipped once the server has already
     * halted.
     */
    @AfterEach void stop() { if (game.server().isRunning()) game.stop(); }

    /**
     * The ledger is looked up again on every call instead of being cached, because a restart
     * brings a new server and one test assigns a different Ledger to the data.
     */
    private Ledger ledger() { return ContractsData.get(game.server()).ledger; }

    /**
     * Field indexes follow the form's EditBox order: 0 is the title, 1 the item id, 2 the quantity
     * and 3 the reward. Create opens the empty form and publish submits it, and each press waits
     * out the 50 ms gap.
     */
    private void publishFromTheForm(String title, String item, String quantity, String reward) {
        world.press("create");
        world.type(0, title);
        world.type(1, item);
        world.type(2, quantity);
        world.type(3, reward);
        world.press("publish");
    }

    /**
     * The wallet counts only plain emeralds: the 30 given plus the 5 added make 35, while the
     * stack of 7 with a custom name is left out.
     */
    @Test void rightClickOpensTheBoardForPlayersInRangeOfAWholeBoard() {
        give(world.author, 30);
        world.author.getInventory().add(new ItemStack(Items.EMERALD, 5));
        ItemStack named = new ItemStack(Items.EMERALD, 7);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky"));
        world.author.getInventory().add(named);
        world.open(world.author);
        assertTrue(game.client().screen instanceof ContractsScreen);
        assertTrue(world.shown().contains(translated("gui.contracts.wallet", translated("gui.contracts.emerald_amount", 35))));

        // At x 20.5 the player is about 18 blocks from the board at x 2, outside the range the
        // board allows, so no screen opens and a chat line explains why.
        world.author.setPos(20.5, 64, 0.5);
        world.open(world.author);
        assertNull(game.client().screen);
        assertTrue(told(world.author).contains(translated("gui.contracts.board_range")));

        world.author.setPos(0.5, 64, 0.5);
        world.open(world.author);
        // The board is removed while the screen is open. The next refresh checks the board again
        // and closes the screen.
        game.server().overworld().setBlock(BoardTesting.BOARD, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        world.press("refresh");
        assertNull(game.client().screen, "a board broken after opening closes the screen");
        // Counting chat lines, rather than matching text, checks that the broken board added its
        // own notice.
        assertEquals(3, world.author.connection.chat().size());

        game.server().overworld().setBlock(BoardTesting.BOARD, ContractsMod.BOARD.get().defaultBlockState(), Block.UPDATE_ALL);
        world.open(world.author);
        // A spectator is refused on the next refresh, even with the board restored and in range.
        world.author.setGameMode(GameType.SPECTATOR);
        world.press("refresh");
        assertNull(game.client().screen);
        assertEquals(4, world.author.connection.chat().size(), "the spectator is told why");
    }

    @Test void publishingHoldsTheRewardInEscrowAndListsTheContract() {
        give(world.author, 50);
        world.open(world.author);
        publishFromTheForm("Logs for the mill", "minecraft:oak_log", "32", "20");
        // The 20-emerald reward leaves the inventory at once and is held in escrow: 50 - 20 = 30.
        assertEquals(30, count(world.author, Items.EMERALD));
        Ledger.Contract contract = ledger().list().getFirst();
        assertEquals(List.of("Logs for the mill", "minecraft:oak_log", 32, 20L), List.of(contract.title(), contract.item(), contract.quantity(), contract.reward()));
        assertTrue(world.shown().contains("Logs for the mill"));
        assertTrue(told(world.author).contains(translated("notification.contracts.published", "Logs for the mill")));

        world.press("create");
        world.type(0, "Bread");
        world.type(1, "minecraft:bread");
        world.type(2, "3");
        world.type(3, "4");
        // pressKey bypasses press, so the 50 ms pause is taken here. In GLFW terms, 257 is Enter
        // and modifier 2 is Control.
        BoardTesting.pause();
        game.client().pressKey(257, 2);
        assertEquals(2, ledger().list().size(), "Ctrl+Enter publishes");
        // The second reward of 4 takes the emeralds from 30 to 26.
        assertEquals(26, count(world.author, Items.EMERALD));
    }

    @Test void theFormRefusesBadFieldsAndTheServerRefusesWhatItCannotCover() {
        give(world.author, 5);
        world.open(world.author);
        // Each key lists the title, item, quantity and reward, with exactly one bad field, and its
        // value names the expected error key. Each case rewrites all four fields, so the order in
        // which Map.of iterates does not matter.
        Map<List<String>, String> refused = Map.of(
                List.of(" ", "minecraft:oak_log", "1", "1"), "error_title",
                List.of("A", "minecraft:nothing", "1", "1"), "error_item",
                List.of("A", "minecraft:air", "1", "1"), "error_item",
                List.of("A", "minecraft:oak_log", "0", "1"), "error_quantity",
                List.of("A", "minecraft:oak_log", "4097", "1"), "error_quantity",
                List.of("A", "minecraft:oak_log", "1", "1.5"), "error_whole_emeralds",
                List.of("A", "minecraft:oak_log", "1", "0"), "error_reward");
        world.press("create");
        for (var entry : refused.entrySet()) {
            for (int field = 0; field < 4; field++) world.type(field, entry.getKey().get(field));
            world.press("publish");
            assertTrue(world.shown().contains(translated("gui.contracts." + entry.getValue())), entry.getValue());
        }
        // Whichever case came last, the quantity now holds 1, and the notice from that refusal
        // becomes the reference.
        world.type(2, "1");
        String notice = world.shown();
        // 100 ticks reach the screen's periodic refresh, which must redraw without wiping the
        // notice.
        game.tick(100);
        assertEquals(notice, world.shown(), "the periodic refresh keeps the notice");
        // Typing without clicking lands in the still-focused quantity box, turning 1 into 12.
        game.client().typeText("2");
        assertEquals("12", ((EditBox) world.widgets().stream().filter(w -> w instanceof EditBox).toList().get(2)).getValue(), "and the focus");
        assertTrue(ledger().list().isEmpty());
        // None of the refused forms reached the ledger or touched the 5 emeralds.
        assertEquals(5, count(world.author, Items.EMERALD));

        world.type(0, "Too dear");
        world.type(1, "minecraft:oak_log");
        world.type(2, "1");
        world.type(3, "6");
        // A reward of 6 exceeds the 5 emeralds held, so the server refuses it and takes nothing.
        world.press("publish");
        assertTrue(world.shown().contains(translated("gui.contracts.insufficient_items")));
        assertEquals(5, count(world.author, Items.EMERALD));

        give(world.author, 16);
        // The 16 extra emeralds pay for 16 one-emerald contracts published directly, leaving 5.
        // The form's seventeenth contract is therefore refused for the count, not for money.
        for (int i = 0; i < 16; i++) ContractsService.publish(world.author, "Job " + i, "minecraft:dirt", 1, 1);
        world.type(3, "1");
        world.press("publish");
        assertTrue(world.shown().contains(translated("gui.contracts.too_many")));
        assertEquals(16, ledger().list().size());
    }

    @Test void deliveringPaysTheWorkerAndHandsTheItemsToTheAuthor() {
        give(world.author, 20);
        Ledger.Contract contract = ContractsService.publish(world.author, "Logs", "minecraft:oak_log", 10, 20);
        ItemStack named = new ItemStack(Items.OAK_LOG, 10);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Special"));
        world.worker.getInventory().add(named);
        // Only plain logs count: the ten named ones are ignored, so 9 plain logs fall short of the
        // 10 asked.
        world.worker.getInventory().add(new ItemStack(Items.OAK_LOG, 9));
        // The client switches to the worker, so the screen it drives belongs to the worker.
        world.play(world.worker);
        world.open(world.worker);
        world.press("deliver");
        assertTrue(world.shown().contains(translated("gui.contracts.insufficient_items")), "named stacks do not count");
        // Three more plain logs make 12, and the delivery takes 10 of them.
        world.worker.getInventory().add(new ItemStack(Items.OAK_LOG, 3));
        world.press("deliver");
        assertEquals(Ledger.Status.COMPLETED, ledger().list().getFirst().status());
        assertEquals(12, count(world.worker, Items.OAK_LOG), "the ten named logs stay, two plain ones are left");
        // The reward becomes stored credit for the worker, not emeralds in the inventory. The logs
        // become a Delivery owed to the author.
        assertEquals(20, ledger().credits(world.worker.getUUID(), Ledger.Currency.EMERALD));
        assertEquals(List.of(new Ledger.Delivery("minecraft:oak_log", 10)), ledger().deliveries(world.author.getUUID()));
        assertTrue(told(world.author).contains(translated("notification.contracts.delivery", "Logs")));
        assertTrue(told(world.worker).contains(translated("notification.contracts.completed", "Logs", translated("notification.contracts.emeralds", "20"))));

        give(world.author, 5);
        Ledger.Contract own = ContractsService.publish(world.author, "Own", "minecraft:dirt", 1, 5);
        world.author.getInventory().add(new ItemStack(Items.DIRT));
        world.open(world.author);
        BoardTesting.pause();
        // The author tries to complete their own contract while holding the dirt it asks for, and
        // the contract stays open.
        ContractsService.action(world.author, new ContractsPackets.Action("complete", own.id().toString(), "", "", 0, 0L, "EMERALD"));
        assertEquals(Ledger.Status.OPEN, ledger().list().stream().filter(c -> c.id().equals(own.id())).findFirst().orElseThrow().status());
        assertFalse(contract.id().equals(own.id()));
    }

    @Test void cancellingReturnsTheRewardAsCreditAndClaimingPaysItOut() {
        give(world.author, 100);
        // All 100 emeralds go into escrow, leaving none in the inventory.
        ContractsService.publish(world.author, "Stone", "minecraft:stone", 1, 100);
        world.open(world.author);
        world.press("cancel");
        assertTrue(ledger().list().stream().noneMatch(c -> c.status() == Ledger.Status.OPEN));
        assertEquals(100, ledger().credits(world.author.getUUID(), Ledger.Currency.EMERALD));
        assertTrue(told(world.author).contains(translated("notification.contracts.cancelled", "Stone")));

        // Dirt fills slots 1 to 35, leaving only slot 0. The first claim therefore pays a single
        // stack of 64 and keeps 100 - 64 = 36 as credit.
        for (int slot = 1; slot < 36; slot++) world.author.getInventory().items.set(slot, new ItemStack(Items.DIRT, 64));
        world.press("claim_emeralds");
        assertEquals(64, count(world.author, Items.EMERALD));
        assertEquals(36, ledger().credits(world.author.getUUID(), Ledger.Currency.EMERALD), "what does not fit stays as credit");
        assertTrue(told(world.author).contains(translated("notification.contracts.claimed", translated("notification.contracts.emeralds", "64"))));
        // Freeing slot 1 lets the second claim pay the remaining 36, for 100 in all.
        world.author.getInventory().items.set(1, ItemStack.EMPTY);
        world.press("claim_emeralds");
        assertEquals(100, count(world.author, Items.EMERALD));
        BoardTesting.pause();
        // With the credit spent, a direct claim_money finds nothing and the screen says so.
        ContractsService.action(world.author, new ContractsPackets.Action("claim_money", "", "", "", 0, 0L, "EMERALD"));
        assertTrue(world.shown().contains(translated("gui.contracts.nothing_money")));
    }

    @Test void claimingItemsPaysDeliveriesAndKeepsUnknownItemsPending() {
        // The ledger is replaced outright with no contracts, no credits and two deliveries owed to
        // the author, one of them naming an unknown item id.
        ContractsData.get(game.server()).ledger = new Ledger(List.of(), Map.of(),
                Map.of(world.author.getUUID(), List.of(new Ledger.Delivery("contracts:retired_item", 3), new Ledger.Delivery("minecraft:oak_log", 70))));
        world.open(world.author);
        // The 70 logs exceed one 64-log stack and still arrive in full, while the unknown item
        // stays owed.
        world.press("claim_items");
        assertEquals(70, count(world.author, Items.OAK_LOG));
        assertEquals(List.of(new Ledger.Delivery("contracts:retired_item", 3)), ledger().deliveries(world.author.getUUID()));
        assertTrue(world.shown().contains(translated("gui.contracts.items_claimed")));
    }

    @Test void pagesShowNewestFirstAndScrollOnTheClient() {
        give(world.worker, 11);
        // 11 emeralds cover ten one-emerald jobs, and Job 9 is the newest.
        for (int i = 0; i < 10; i++) ContractsService.publish(world.worker, "Job " + i, "minecraft:dirt", 1, 1);
        world.open(world.author);
        assertTrue(world.shown().contains("Job 9") && !world.shown().contains("Job 5"), "newest first, four rows");
        world.press("next");
        assertTrue(world.shown().contains("Job 5") && !world.shown().contains("Job 9"));
        // After Job 2 the client has run out of the rows the server sent, so next asks the server
        // for its second page, which holds Job 1 and Job 0.
        world.press("next");
        assertTrue(world.shown().contains("Job 1") && world.shown().contains("Job 0"), "the second page from the server");
        BoardTesting.pause();
        // GLFW key 266 is Page Up. It returns to the first server page and shows its last rows,
        // ending at Job 2.
        game.client().pressKey(266, 0);
        assertTrue(world.shown().contains("Job 2") && !world.shown().contains("Job 1"), "PageUp goes back to the first page's last rows");
        BoardTesting.pause();
        // GLFW key 267 is Page Down, which goes back to the second page.
        game.client().pressKey(267, 0);
        assertTrue(world.shown().contains("Job 1"));
        BoardTesting.pause();
        // A wheel step of 1 at screen point (320, 150) scrolls up, as Page Up does.
        game.client().scroll(320, 150, 1);
        assertTrue(world.shown().contains("Job 2"), "the wheel scrolls back");
        world.press("previous");
        assertTrue(world.shown().contains("Job 6"));

        // Publishing directly pushes nothing to the open screen; only the 100-tick refresh brings
        // the late job in.
        ContractsService.publish(world.worker, "Late job", "minecraft:dirt", 1, 1);
        assertFalse(world.shown().contains("Late job"));
        game.tick(100);
        assertTrue(world.shown().contains("Late job"), "the screen refreshes every 100 ticks");
    }

    @Test void aSecondActionWithin50MsOnlyRefreshesAndAnUnansweredRequestFreesTheButtons() throws InterruptedException {
        give(world.author, 2);
        ContractsService.publish(world.author, "One", "minecraft:dirt", 1, 1);
        ContractsService.publish(world.author, "Two", "minecraft:dirt", 1, 1);
        world.open(world.author);
        UUID first = ledger().list().get(0).id(), second = ledger().list().get(1).id();
        // The two cancels go out with no pause, so the second falls inside the 50 ms gap and only
        // refreshes. That is why one contract stays open.
        ContractsService.action(world.author, new ContractsPackets.Action("cancel", first.toString(), "", "", 0, 0L, "EMERALD"));
        ContractsService.action(world.author, new ContractsPackets.Action("cancel", second.toString(), "", "", 0, 0L, "EMERALD"));
        assertEquals(1, ledger().list().stream().filter(c -> c.status() == Ledger.Status.OPEN).count());

        // With the author off the player list, the refresh gets no answer, so the client waits
        // with its buttons disabled.
        game.server().getPlayerList().remove(world.author);
        world.press("refresh");
        assertFalse(world.button("cancel").active);
        // Five seconds outlast the client's wait. The tick after it frees the buttons and shows
        // the no-response notice.
        Thread.sleep(5_000);
        game.client().tick();
        assertTrue(world.button("cancel").active);
        assertTrue(world.shown().contains(translated("gui.contracts.no_response")));
    }

    @Test void theDailyTabOpensTheDailyScreen() {
        world.open(world.author);
        world.press("daily");
        assertTrue(game.client().screen instanceof DailyScreen);
    }

    @Test void theLedgerSurvivesARestartAndOldOrBrokenFilesAreHandled() throws Exception {
        give(world.author, 7);
        // The reward of 7 uses every emerald given. The contract must come back after a stop and a
        // start in the same folder.
        ContractsService.publish(world.author, "Kept", "minecraft:dirt", 2, 7);
        game.stop();
        game = Game.start(folder.resolve("world"));
        assertEquals("Kept", ContractsData.get(game.server()).ledger.list().getFirst().title());
        game.stop();

        // A hand-built version 1 file replaces the save, under the root key data. Its one open
        // contract lacks the funding, issuer and tax fields.
        Path file = folder.resolve("world/data/contracts_ledger.dat");
        CompoundTag v1 = new CompoundTag();
        v1.putInt("version", 1);
        ListTag contracts = new ListTag();
        CompoundTag c = new CompoundTag();
        UUID author = UUID.randomUUID();
        c.putUUID("id", UUID.randomUUID());
        c.putUUID("author", author);
        for (String key : List.of("authorName", "title")) c.putString(key, "Old");
        c.putString("item", "minecraft:dirt");
        c.putString("currency", "EMERALD");
        c.putString("status", "OPEN");
        c.putInt("quantity", 1);
        c.putLong("reward", 3L);
        contracts.add(c);
        v1.put("contracts", contracts);
        v1.put("credits", new ListTag());
        v1.put("deliveries", new ListTag());
        CompoundTag root = new CompoundTag();
        root.put("data", v1);
        NbtIo.writeCompressed(root, file);
        // Loading fills in the missing fields: funding PLAYER, issuer set to the author, and a tax
        // of 0 basis points.
        game = Game.start(folder.resolve("world"));
        Ledger.Contract old = ContractsData.get(game.server()).ledger.list().getFirst();
        assertEquals(List.of(Ledger.Funding.PLAYER, author, 0), List.of(old.funding(), old.issuer(), old.taxBasisPoints()));
        // Marking the data dirty makes the stop write the file, and it is written as version 2.
        ContractsData.get(game.server()).setDirty();
        game.stop();
        assertEquals(2, NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getCompound("data").getInt("version"));

        // A file that is not compressed NBT must make ContractsData.get fail with the file name in
        // its message. The stop after that failure must leave the bytes as they were.
        Files.writeString(file, "not a ledger");
        game = Game.start(folder.resolve("world"));
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> ContractsData.get(game.server()));
        assertTrue(refused.getMessage().contains("contracts_ledger.dat"));
        game.stop();
        assertEquals("not a ledger", Files.readString(file));
    }

    @Test void loggingOutAndStoppingDropTheSessions() {
        world.open(world.author);
        // Logging out ends the author's session, so requireSession throws. The worker's session,
        // opened afterwards, lasts until the server stops.
        game.logout(world.author);
        BoardTesting.pause();
        assertThrows(IllegalStateException.class, () -> ContractsService.requireSession(world.author));
        world.open(world.worker);
        ContractsService.requireSession(world.worker);
        game.stop();
        assertThrows(IllegalStateException.class, () -> ContractsService.requireSession(world.worker));
    }
}
