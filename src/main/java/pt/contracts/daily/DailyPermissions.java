/*
 * Decides whether a server player may administer or govern daily contracts. When a provider is
 * registered, it alone answers the administrator check. Governors are administrators plus whoever
 * DailyCouncil names. The require variants turn a denial into an exception carrying
 * daily.contracts.forbidden.
 */
package pt.contracts.daily;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Administration is deny-by-default: a registered provider decides alone, and
 * without one operators qualify only while realmadmin is not loaded.
 */
public final class DailyPermissions {
  public static final int VERSION = 1;
  public interface Provider { boolean canAdminister(ServerPlayer player); }
  /**
   * Written only under the class lock but read unlocked by administrator, so volatile makes a
   * newly registered provider visible to other threads.
   */
  private static volatile Provider provider;

  private DailyPermissions() {}

  public static synchronized void register(Provider value) {
    if (provider != null) throw new IllegalStateException("Daily quest permissions already registered");
    provider = Objects.requireNonNull(value);
  }

  public static synchronized void unregister(Provider value) {
    // Compared by identity: only the instance that registered can clear the slot, and any other
    // caller throws instead of removing the active provider.
    if (value == null || provider != value) throw new IllegalStateException("Only the registered permission provider may unregister");
    provider = null;
  }

  public static boolean administrator(ServerPlayer p) {
    // A provider that throws or fails to link denies access instead of propagating the error.
    if (provider != null) try { return provider.canAdminister(p); } catch (RuntimeException | LinkageError ignored) { return false; }
    return !ModList.get().isLoaded("realmadmin") && p.hasPermissions(2);
  }

  public static void requireAdmin(ServerPlayer p) { if (!administrator(p)) throw new IllegalStateException("daily.contracts.forbidden"); }

  public static boolean governor(ServerPlayer p) {
    if (administrator(p)) return true;
    try {
      // The lookup time is the later of the ledger's high-water mark and the wall clock, so it
      // never falls below the recorded mark if the clock moves back. Any failure denies.
      DailyCouncil.Governor g = DailyCouncil.governor(p.getServer(), Math.max(
        DailyData.get(p.getServer()).ledger.highWater, System.currentTimeMillis()));
      return g != null && g.id().equals(p.getUUID());
    } catch (RuntimeException | LinkageError ignored) { return false; }
  }

  public static void requireGovernor(ServerPlayer p) {
    if (!governor(p)) throw new IllegalStateException("daily.contracts.forbidden");
  }
}
