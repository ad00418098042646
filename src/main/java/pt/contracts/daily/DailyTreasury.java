/*
 * Forwards a reward's tax to an external treasury class found by reflection, only when that class
 * reports API version 1. preflight and credit share one static method signature, differing only by
 * name. Emerald tax is converted from cents to whole units, and every reflective or runtime
 * failure surfaces as one IllegalStateException carrying a translation key.
 */
package pt.contracts.daily;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/** Optional integration with the Kingdom Treasury daily API (version 1), reached by reflection.
 * Tax is only forwarded when that API is present. */
public final class DailyTreasury {
    private DailyTreasury(){}
    public static boolean installed(){return ModList.get().isLoaded("kingdomtreasury");}
    /**
     * Reads the VERSION constant on each call; any other value is treated as an error rather than
     * attempting the call.
     */
    private static Class<?> api() throws ReflectiveOperationException{Class<?> c=Class.forName("pt.crownledger.api.CrownDailyApi");if(c.getField("VERSION").getInt(null)!=1)throw new IllegalStateException("daily.contracts.treasury_error");return c;}
    /**
     * Turns every lookup failure into false instead of an exception.
     */
    public static boolean available(){if(!installed())return false;try{api();return true;}catch(ReflectiveOperationException|RuntimeException|LinkageError ignored){return false;}}
    /**
     * Zero tax returns before any reflection, so untaxed rewards never touch the treasury; this
     * method does not check installed itself. EMERALD tax in cents becomes units, so 300 becomes
     * 3.
     */
    private static void call(String method,MinecraftServer server,DailyLedger.Reward reward){if(reward.tax==0)return;try{long units=reward.currency.equals("EMERALD")?reward.tax/100:reward.tax;api().getMethod(method,MinecraftServer.class,UUID.class,UUID.class,String.class,long.class).invoke(null,server,reward.id,reward.player,reward.currency,units);}catch(ReflectiveOperationException|RuntimeException|LinkageError e){throw new IllegalStateException("daily.contracts.treasury_error",e);}}
    public static void preflight(MinecraftServer server,DailyLedger.Reward reward){call("preflight",server,reward);}
    public static void credit(MinecraftServer server,DailyLedger.Reward reward){call("credit",server,reward);}
}
