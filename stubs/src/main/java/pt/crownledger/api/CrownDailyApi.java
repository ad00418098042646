// Stand-in of the optional kingdom treasury mod (mod id kingdomtreasury), written from this mod's calls.
package pt.crownledger.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Where the daily quests check and then credit the treasury's tax on each payout; the treasury keeps what it is given. */
public final class CrownDailyApi {
    public static final int VERSION = 1;
    public record Tax(UUID reward, UUID player, String currency, long amount) {}
    private static final List<Tax> PREFLIGHTS = new ArrayList<>();
    private static final List<Tax> CREDITS = new ArrayList<>();

    private CrownDailyApi() {}

    public static void preflight(MinecraftServer server, UUID reward, UUID player, String currency, long amount) {
        check(server, amount);
        PREFLIGHTS.add(new Tax(reward, player, currency, amount));
    }

    public static void credit(MinecraftServer server, UUID reward, UUID player, String currency, long amount) {
        check(server, amount);
        CREDITS.add(new Tax(reward, player, currency, amount));
    }

    private static void check(MinecraftServer server, long amount) {
        if (server == null || !server.isSameThread()) throw new IllegalStateException("The treasury needs the server thread");
        if (amount < 0) throw new IllegalArgumentException("Negative tax");
    }

    public static List<Tax> preflights() { return PREFLIGHTS; }
    public static List<Tax> credits() { return CREDITS; }
}
