/*
 * Runs the board with the kingdomtreasury companion loaded and checks how contracts work with a
 * treasury provider. It covers which provider may register or unregister, the tax shown on the
 * board and fixed when a contract is published, public contracts a manager funds from the kingdom
 * balance, and the guards on moving public funds. KingdomTreasury keeps its tax and reputation
 * settings in static fields, which outlive a single game, so every test ends by resetting them as
 * well as stopping the game.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.contracts.BoardTesting.count;
import static pt.contracts.BoardTesting.give;
import static pt.contracts.BoardTesting.translated;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.api.ContractsApi;
import pt.contracts.domain.Ledger;
import pt.crownledger.KingdomTreasury;

class TreasuryTest {
    @TempDir Path folder;
    private BoardTesting world;

    @AfterEach void stop() {
        // Static settings would otherwise carry one test's tax into the next.
        KingdomTreasury.taxBasisPoints = 0;
        KingdomTreasury.minimumReputation = 0;
        world.game.stop();
    }

    private MinecraftServer server() { return world.game.server(); }
    private Ledger ledger() { return ContractsData.get(server()).ledger; }

    @Test void providersRegisterOnceAndOnlyTheRegisteredOneLeaves() throws Exception {
        world = new BoardTesting(folder, "kingdomtreasury");
        Object provider = KingdomTreasury.provider();
        ContractsApi.registerTreasury((ContractsApi.TreasuryProvider) provider);
        ContractsApi.TreasuryProvider other = new ContractsApi.TreasuryProvider() {
            @Override public ContractsApi.Policy policy(MinecraftServer server) { return ContractsApi.Policy.DEFAULT; }
            @Override public boolean mayManage(net.minecraft.server.level.ServerPlayer player) { return true; }
        };
        // While one provider is registered, another can neither replace it nor unregister it; only
        // the registered instance may leave.
        assertThrows(IllegalStateException.class, () -> ContractsApi.registerTreasury(other));
        assertThrows(IllegalStateException.class, () -> ContractsApi.unregisterTreasury(other));
        assertTrue(ContractsApi.treasuryAvailable());
        ContractsApi.unregisterTreasury((ContractsApi.TreasuryProvider) provider);
        assertFalse(ContractsApi.treasuryAvailable());

        // With no provider, asking for the policy fails with the translation key as its message.
        // The board then shows publishing as locked, and the create button stays inactive even for
        // an author holding 5 emeralds.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> ContractsApi.policy(server()));
        assertEquals("gui.contracts.treasury_unavailable", refused.getMessage());
        give(world.author, 5);
        world.open(world.author);
        assertTrue(world.shown().contains(translated("gui.contracts.publication_locked")));
        assertFalse(world.button("create").active);
    }

    @Test void theTaxIsShownFixedAtPublishingAndPaidToTheKingdom() {
        world = new BoardTesting(folder, "kingdomtreasury");
        // Tax is in basis points: 1250 is 12.5 percent, which the board policy line shows as
        // "12.5".
        KingdomTreasury.taxBasisPoints = 1250;
        give(world.author, 40);
        world.open(world.author);
        assertTrue(world.shown().contains(translated("gui.contracts.board_policy", "12.5", translated("gui.contracts.publication_allowed"))));
        Ledger.Contract contract = ContractsService.publish(world.author, "Logs", "minecraft:oak_log", 1, 40);
        // Raising the tax to 50 percent after publishing must not change the payout. The
        // 40-emerald reward still pays 40 × 1250 / 10000 = 5 to the kingdom and 35 to the worker.
        KingdomTreasury.taxBasisPoints = 5000;
        world.worker.getInventory().add(new ItemStack(Items.OAK_LOG));
        ContractsService.complete(world.worker, contract.id());
        assertEquals(35, ledger().credits(world.worker.getUUID(), Ledger.Currency.EMERALD));
        assertEquals(5, ledger().credits(Ledger.KINGDOM_ACCOUNT, Ledger.Currency.EMERALD));
    }

    @Test void managersRunPublicContractsFundedByTheKingdom() {
        world = new BoardTesting(folder, "kingdomtreasury");
        KingdomTreasury.taxBasisPoints = 1000;
        var manager = world.game.login("Manager", true);
        give(manager, 30);
        // The deposit takes the 30 emeralds out of the manager's inventory and credits them to the
        // kingdom balance.
        ContractsApi.depositKingdom(manager, 30, "EMERALD");
        assertEquals(0, count(manager, Items.EMERALD));
        assertEquals(30, ContractsApi.kingdomBalance(server(), "EMERALD"));
        // Publishing public contracts is refused to a non-manager, and to a manager in spectator
        // mode.
        assertThrows(IllegalStateException.class, () -> ContractsApi.publishPublic(world.author, "No", "minecraft:dirt", 1, 1));
        manager.setGameMode(GameType.SPECTATOR);
        assertThrows(IllegalStateException.class, () -> ContractsApi.publishPublic(manager, "No", "minecraft:dirt", 1, 1));
        manager.setGameMode(GameType.SURVIVAL);

        ContractsApi.publishPublic(manager, "Wall stone", "minecraft:stone", 2, 10);
        ContractsApi.publishPublic(manager, "More stone", "minecraft:stone", 2, 10);
        ContractsApi.publishPublic(manager, "Spare", "minecraft:stone", 2, 10);
        // Three contracts of 10 emeralds each use up the 30 deposited, so even a 1-emerald fourth
        // contract cannot be funded.
        assertThrows(RuntimeException.class, () -> ContractsApi.publishPublic(manager, "Broke", "minecraft:stone", 1, 1));
        assertEquals(0, ContractsApi.kingdomBalance(server(), "EMERALD"));
        assertEquals(3, ContractsApi.kingdomContracts(server()).size());
        world.play(world.worker);
        world.open(world.worker);
        assertTrue(world.shown().contains("[" + translated("gui.contracts.funding_kingdom_short") + " · " + translated("gui.contracts.reputation_reward_short", 1) + "] Wall stone"), world.shown());
        // At 10 percent tax a 10-emerald reward shows as 9 net and 1 tax.
        assertTrue(world.shown().contains(translated("gui.contracts.net_and_tax", translated("gui.contracts.emerald_amount", 9), translated("gui.contracts.emerald_amount", 1), "10")));

        world.worker.getInventory().add(new ItemStack(Items.STONE, 4));
        world.press("deliver");
        world.press("deliver");
        // Two deliveries of 2 stone each pay the worker 2 × 9 = 18 and the kingdom 2 × 1 = 2. The
        // 4 delivered stone wait for the kingdom to collect them.
        assertEquals(18, ledger().credits(world.worker.getUUID(), Ledger.Currency.EMERALD));
        assertEquals(2, ledger().credits(Ledger.KINGDOM_ACCOUNT, Ledger.Currency.EMERALD));
        assertEquals(new Ledger.Progress(2, 2), ledger().pendingProgress(world.worker.getUUID()));
        assertEquals(List.of(new Ledger.Delivery("minecraft:stone", 4)), ContractsApi.kingdomDeliveries(server()));

        ContractsApi.cancelPublic(manager, ContractsApi.kingdomContracts(server()).stream().filter(c -> c.status() == Ledger.Status.OPEN).findFirst().orElseThrow().id());
        // Cancelling the one still-open contract leaves a balance of 12, equal to its 10 emeralds
        // plus the 2 of tax. Collecting then hands the 4 stone to the manager, while a non-manager
        // is refused.
        assertEquals(12, ContractsApi.kingdomBalance(server(), "EMERALD"));
        assertEquals(4, ContractsApi.collectKingdom(manager));
        assertEquals(4, count(manager, Items.STONE));
        assertThrows(IllegalStateException.class, () -> ContractsApi.collectKingdom(world.author));
    }

    @Test void onlyTheRegisteredProviderMovesPublicFundsOnTheServerThread() throws Exception {
        world = new BoardTesting(folder, "kingdomtreasury");
        var provider = (ContractsApi.TreasuryProvider) KingdomTreasury.provider();
        // Credit and debit take the registered provider and a positive amount. A debit of more
        // than the balance, now 900_000_000_000_000_000 minus 1, is refused, and so is a null
        // provider.
        ContractsApi.treasuryCredit(server(), provider, "EMERALD", 900_000_000_000_000_000L);
        assertEquals(900_000_000_000_000_000L, ContractsApi.kingdomBalance(server(), "EMERALD"));
        assertEquals(1L, ContractsApi.treasuryDebit(server(), provider, "EMERALD", 1L));
        assertThrows(IllegalArgumentException.class, () -> ContractsApi.treasuryCredit(server(), provider, "EMERALD", 0L));
        assertThrows(IllegalArgumentException.class, () -> ContractsApi.treasuryDebit(server(), provider, "EMERALD", 900_000_000_000_000_001L));
        assertThrows(IllegalStateException.class, () -> ContractsApi.treasuryCredit(server(), null, "EMERALD", 1L));
        // Reading the balance off the server thread must throw IllegalStateException. The lambda
        // turns that into -1, so any other exception would reach get() and fail the test.
        var offThread = CompletableFuture.supplyAsync(() -> {
            try { return ContractsApi.kingdomBalance(server(), "EMERALD"); } catch (IllegalStateException refused) { return -1L; }
        }).get();
        assertEquals(-1L, offThread);
    }
}
