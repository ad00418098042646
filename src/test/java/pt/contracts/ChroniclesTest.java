/*
 * Tests that the contracts board takes its prices and payouts from the character-profile wallet
 * once "cronicasrp" is loaded, and checks its profile and reputation rules. Each test builds a
 * fresh `BoardTesting` world in the temporary folder, with an author and a worker. It seeds
 * profiles through the `PROFILE` attachment, drives the screen, and reads the results back from
 * the profile and the server's `Ledger`. `stop` resets a static threshold and stops the game,
 * because both outlive a single test.
 */
package pt.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pt.contracts.BoardTesting.give;
import static pt.contracts.BoardTesting.translated;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pt.contracts.domain.Ledger;
import pt.crownledger.KingdomTreasury;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.cronicasrp.domain.Money;
import pt.cronicasrp.domain.RpProgress;

class ChroniclesTest {
    @TempDir Path folder;
    private BoardTesting world;

    @AfterEach void stop() {
        // `minimumReputation` is a static field, so the 50 set by the reputation test would
        // otherwise reach every later test.
        KingdomTreasury.minimumReputation = 0;
        world.game.stop();
    }

    private Ledger ledger() { return ContractsData.get(world.game.server()).ledger; }
    private static CharacterProfile profile(ServerPlayer player) { return player.getData(ModAttachments.PROFILE.get()); }
    private static void create(ServerPlayer player, long balance, int reputation) {
        // Balances are in cents, so 5000 shows as "50.00 €", and the reputation is the first value
        // of `RpProgress`.
        player.setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, player.getGameProfile().getName() + " the Bold", balance, new RpProgress(reputation, 0)));
    }

    @Test void theBoardTradesInTheProfileWalletWhenChroniclesIsLoaded() {
        world = new BoardTesting(folder, "cronicasrp");
        create(world.author, 5000, 40);
        world.open(world.author);
        assertTrue(world.shown().contains(translated("gui.contracts.wallet", "50.00 €")));
        world.press("create");
        world.type(0, "Cloth");
        world.type(1, "minecraft:string");
        world.type(2, "3");
        // The comma decimal is accepted: 12,5 becomes 1250 cents and is taken from the wallet on
        // publish, so 5000 − 1250 leaves 3750.
        world.type(3, "12,5");
        world.press("publish");
        assertEquals(3750, profile(world.author).balance());
        assertEquals(Ledger.Currency.CHRONICLES, ledger().list().getFirst().currency());

        world.play(world.worker);
        world.open(world.worker);
        // A worker without a profile cannot trade in this currency, so the create button stays
        // shut.
        assertTrue(world.shown().contains(translated("gui.contracts.profile_required")));
        assertFalse(world.button("create").active);

        // The wallet is 100 cents below `Money.MAX_CENTS` and 500 is credited, so the claim moves
        // only 100 and leaves 400 in the ledger.
        create(world.worker, Money.MAX_CENTS - 100, 0);
        ledger().addCredit(world.worker.getUUID(), Ledger.Currency.CHRONICLES, 500);
        world.open(world.worker);
        world.press("claim_coins");
        assertEquals(Money.MAX_CENTS, profile(world.worker).balance());
        assertEquals(400, ledger().credits(world.worker.getUUID(), Ledger.Currency.CHRONICLES));
    }

    @Test void aMinimumReputationNeedsAProfileThatHasIt() {
        world = new BoardTesting(folder, "cronicasrp", "kingdomtreasury");
        KingdomTreasury.minimumReputation = 50;
        create(world.author, 5000, 40);
        world.open(world.author);
        assertFalse(world.button("create").active);
        BoardTesting.pause();
        // The button is inactive, so the publish action is sent directly to show that the server
        // refuses it too.
        ContractsService.action(world.author, new pt.contracts.network.ContractsPackets.Action("publish", "", "Cloth", "minecraft:string", 1, 100, "CHRONICLES"));
        assertTrue(world.shown().contains(translated("gui.contracts.reputation_required")));
        // The profile is replaced with reputation 60, above the threshold of 50, so publishing one
        // item at 100 cents leaves 4900.
        create(world.author, 5000, 60);
        ContractsService.publish(world.author, "Cloth", "minecraft:string", 1, 100);
        assertEquals(4900, profile(world.author).balance());
    }

    @Test void pendingProgressReachesTheProfileOnlyWhenItCanTakeIt() {
        world = new BoardTesting(folder, "cronicasrp");
        ContractsData.get(world.game.server()).ledger = new Ledger(List.of(), Map.of(), Map.of(),
                Map.of(world.worker.getUUID(), new Ledger.Progress(3, 2)), Map.of());
        world.open(world.worker);
        assertEquals(new Ledger.Progress(3, 2), ledger().pendingProgress(world.worker.getUUID()), "no profile yet");
        // Reputation 98 plus the pending 3 would be 101, yet the profile holds 100 and the pending
        // entry is cleared to zero, so the excess is not kept; balance and name stay untouched.
        create(world.worker, 700, 98);
        world.open(world.worker);
        assertEquals(new RpProgress(100, 2), profile(world.worker).progress());
        assertEquals(700, profile(world.worker).balance());
        assertEquals("Worker the Bold", profile(world.worker).name());
        assertEquals(new Ledger.Progress(0, 0), ledger().pendingProgress(world.worker.getUUID()));
    }

    @Test void aCurrencyChangedSinceTheScreenOpenedIsRefused() {
        // The screen opens while the item currency is in force; enabling "cronicasrp" afterwards
        // makes the publish refer to a currency that no longer applies, so nothing is listed.
        world = new BoardTesting(folder);
        give(world.author, 10);
        world.open(world.author);
        world.game.enable("cronicasrp");
        create(world.author, 5000, 0);
        world.press("create");
        world.type(0, "Logs");
        world.type(3, "5");
        world.press("publish");
        assertTrue(world.shown().contains(translated("gui.contracts.currency_changed")));
        assertTrue(ledger().list().isEmpty());
    }
}
