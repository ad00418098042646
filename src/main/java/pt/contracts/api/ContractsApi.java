/*
 * Public API for an optional treasury mod, which registers a single provider that supplies policy
 * values and decides who may manage kingdom contracts. Policy and permission failures surface as
 * IllegalStateException carrying a translation key, so callers can show them to players. Kingdom
 * funds are changed only by the registered provider, on the server thread. Each change copies the
 * ledger, applies the change to the copy, swaps the copy in and marks the data dirty. The
 * remaining methods forward to ContractsService or read the saved ledger.
 */
package pt.contracts.api;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import pt.contracts.ContractsData;
import pt.contracts.ContractsService;
import pt.contracts.domain.Ledger;

public final class ContractsApi {
    public static final int API_VERSION = 2;
    public static final String TREASURY_MOD_ID = "kingdomtreasury";

    /**
     * taxBasisPoints is in hundredths of a percent, so 10_000 means 100% and 250 means 2.5%. The
     * other three fields are limited to 0–100.
     */
    public record Policy(
        int minimumReputation,
        int taxBasisPoints,
        int reputationPerPublicContract,
        int dailyReputationLimit
    ) {
        /**
         * Used when no treasury mod is installed: no reputation minimum and no tax, 1 reputation
         * per public contract, and a daily limit of 3.
         */
        public static final Policy DEFAULT = new Policy(0, 0, 1, 3);

        public Policy {
            if (minimumReputation < 0 || minimumReputation > 100
                    || taxBasisPoints < 0 || taxBasisPoints > 10_000
                    || reputationPerPublicContract < 0 || reputationPerPublicContract > 100
                    || dailyReputationLimit < 0 || dailyReputationLimit > 100)
                throw new IllegalArgumentException("Treasury policy values are outside their supported limits");
        }
    }

    public interface TreasuryProvider {
        Policy policy(MinecraftServer server);
        boolean mayManage(ServerPlayer player);
    }

    /**
     * Writes happen under the class lock, while volatile lets unsynchronized readers such as
     * treasuryAvailable see the latest provider.
     */
    private static volatile TreasuryProvider treasury;

    private ContractsApi() {}

    /**
     * Registering the same provider twice is harmless; a different provider is rejected until the
     * current one unregisters.
     */
    public static synchronized void registerTreasury(TreasuryProvider provider) {
        Objects.requireNonNull(provider, "Treasury provider");
        if (treasury != null && treasury != provider)
            throw new IllegalStateException("A treasury provider is already registered");
        treasury = provider;
    }

    public static synchronized void unregisterTreasury(TreasuryProvider provider) {
        if (provider == null || treasury != provider)
            throw new IllegalStateException("Only the registered treasury provider can unregister itself");
        treasury = null;
    }

    public static boolean treasuryAvailable() {
        return treasury != null;
    }

    /**
     * If the treasury mod is loaded but no provider is registered, this fails instead of quietly
     * applying DEFAULT to a server that expects treasury rules.
     */
    public static Policy policy(MinecraftServer server) {
        requireServerThread(server);
        // The volatile field is read once into a local, so a concurrent unregister cannot null it
        // between the check and the call.
        TreasuryProvider provider = treasury;
        if (provider == null) {
            if (ModList.get().isLoaded(TREASURY_MOD_ID))
                throw new IllegalStateException("gui.contracts.treasury_unavailable");
            return Policy.DEFAULT;
        }
        try {
            Policy result = provider.policy(server);
            if (result == null) throw new IllegalStateException("gui.contracts.treasury_unavailable");
            return result;
        } catch (RuntimeException | LinkageError exception) {
            throw new IllegalStateException("gui.contracts.treasury_unavailable", exception);
        }
    }

    public static void requireManager(ServerPlayer player) {
        if (player == null) throw new IllegalStateException("gui.contracts.treasury_forbidden");
        requireServerThread(player.getServer());
        TreasuryProvider provider = treasury;
        // Spectators and servers without a provider are always refused, before the provider is
        // ever asked.
        if (player.isSpectator() || provider == null)
            throw new IllegalStateException("gui.contracts.treasury_forbidden");
        try {
            if (!provider.mayManage(player)) throw new IllegalStateException("gui.contracts.treasury_forbidden");
        } catch (RuntimeException | LinkageError exception) {
            throw new IllegalStateException("gui.contracts.treasury_forbidden", exception);
        }
    }

    public static Ledger.Contract publishPublic(
        ServerPlayer manager,
        String title,
        String item,
        int quantity,
        long reward
    ) {
        return ContractsService.publishPublic(manager, title, item, quantity, reward);
    }

    public static void depositKingdom(ServerPlayer donor, long amount, String currency) {
        ContractsService.depositKingdom(donor, amount, currency);
    }

    public static long kingdomBalance(MinecraftServer server, String currency) {
        return ContractsService.kingdomBalance(server, currency);
    }

    public static List<Ledger.Delivery> kingdomDeliveries(MinecraftServer server) {
        return ContractsService.kingdomDeliveries(server);
    }

    public static List<Ledger.Contract> kingdomContracts(MinecraftServer server) {
        requireServerThread(server);
        // Returns a new unmodifiable list holding only kingdom-funded contracts; player-funded
        // ones are filtered out.
        return ContractsData.get(server).ledger.list().stream()
            .filter(contract -> contract.funding() == Ledger.Funding.KINGDOM)
            .toList();
    }

    public static void cancelPublic(ServerPlayer manager, UUID contract) {
        ContractsService.cancelPublic(manager, contract);
    }

    public static int collectKingdom(ServerPlayer manager) {
        return ContractsService.collectKingdom(manager);
    }

    public static void treasuryCredit(MinecraftServer server, TreasuryProvider provider, String currencyName, long amount) {
        requireFundingProvider(server, provider, amount);
        // Currency.valueOf throws IllegalArgumentException for an unknown name before the ledger
        // is touched.
        Ledger.Currency currency = Ledger.Currency.valueOf(currencyName);
        ContractsData data = ContractsData.get(server);
        Ledger next = data.ledger.copy();
        next.addCredit(Ledger.KINGDOM_ACCOUNT, currency, amount);
        // The copy replaces the stored ledger only if addCredit returned normally, so a failure
        // leaves the saved state unchanged.
        data.ledger = next;
        data.setDirty();
    }

    public static long treasuryDebit(MinecraftServer server, TreasuryProvider provider, String currencyName, long amount) {
        requireFundingProvider(server, provider, amount);
        Ledger.Currency currency = Ledger.Currency.valueOf(currencyName);
        ContractsData data = ContractsData.get(server);
        Ledger next = data.ledger.copy();
        // If takeCredit throws, the swap below never runs and the stored ledger keeps its previous
        // balance.
        next.takeCredit(Ledger.KINGDOM_ACCOUNT, currency, amount);
        data.ledger = next;
        data.setDirty();
        // Returns the requested amount as passed in, not a value read back from the ledger.
        return amount;
    }

    private static void requireFundingProvider(
        MinecraftServer server,
        TreasuryProvider provider,
        long amount
    ) {
        requireServerThread(server);
        if (provider == null || treasury != provider)
            throw new IllegalStateException("Only the registered treasury provider can transfer public funds");
        // Zero and negative amounts are rejected, as is anything above 900_000_000_000_000_000.
        if (amount < 1L || amount > 900_000_000_000_000_000L)
            throw new IllegalArgumentException("Treasury transfer amount is outside the supported limits");
    }

    public static void requireServerThread(MinecraftServer server) {
        // A null server is refused along with calls from any thread other than the server's own.
        if (server == null || !server.isSameThread())
            throw new IllegalStateException("Contracts API requires the main server thread");
    }
}
