/*
 * Reads and rewrites a player's profile attachment through reflection, using the profile codec to
 * move it to and from NBT. awarded only computes the rewarded profile as a tag without storing it.
 * install writes a tag only if the current profile still encodes to an expected snapshot, which
 * makes current, then awarded, then install a compare-and-set. sync and name never throw, falling
 * back to silence and to the game profile name.
 */
package pt.contracts.daily;

import com.mojang.serialization.Codec;

import java.lang.reflect.RecordComponent;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;

import pt.contracts.compat.ChroniclesBridge;

/** Reads and updates the Chronicles profile (balance, reputation, missions) through reflection.
 * A reward fails when no profile is available. */
public final class DailyWallet {
    private DailyWallet(){}
    @SuppressWarnings("unchecked")
    private static AttachmentType<Object> attachment()throws ReflectiveOperationException{return(AttachmentType<Object>)((Supplier<?>)Class.forName("pt.cronicasrp.ModAttachments").getField("PROFILE").get(null)).get();}
    @SuppressWarnings("unchecked")
    private static Codec<Object> codec()throws ReflectiveOperationException{return(Codec<Object>)Class.forName("pt.cronicasrp.domain.ProfileStorage").getField("CODEC").get(null);}
    /**
     * Only reflective errors are wrapped; an encoding failure from getOrThrow propagates as is.
     */
    public static CompoundTag current(ServerPlayer p){try{return(CompoundTag)codec().encodeStart(NbtOps.INSTANCE,p.getData(attachment())).getOrThrow();}catch(ReflectiveOperationException e){throw new IllegalStateException("daily.contracts.wallet_error",e);}}
    public static CompoundTag awarded(ServerPlayer p,DailyLedger.Reward reward){try{if(!ChroniclesBridge.available(p))throw new IllegalStateException("daily.contracts.profile_required");
        Object before=p.getData(attachment());Class<?> type=before.getClass();long balance=(Long)type.getMethod("balance").invoke(before);
        // Compares against the remaining headroom instead of adding, so the sum cannot overflow.
        // With a cap of 1,000 and a balance of 900, a net of 150 exceeds 100 and is refused.
        if(reward.net>ChroniclesBridge.MAX_CENTS-balance)throw new IllegalStateException("daily.contracts.wallet_full");Object after=type.getMethod("withBalance",long.class).invoke(before,balance+reward.net);
        Object progress=type.getMethod("progress").invoke(before);Class<?> progressType=progress.getClass();int reputation=(Integer)progressType.getMethod("reputation").invoke(progress);int missions=(Integer)progressType.getMethod("missions").invoke(progress);
        // Reputation is raised only for positive rewards and is clamped at 100.
        if(reward.reputation>0)progress=progressType.getMethod("withReputation",int.class).invoke(progress,Math.min(100,reputation+reward.reputation));
        // Missions stop at 1,000,000 in total: with 999,999 done and a reward of 3, only 1 is
        // added. A zero or negative headroom adds nothing.
        int added=Math.min(reward.missions,1_000_000-missions);if(added>0)progress=progressType.getMethod("completeMissions",int.class).invoke(progress,added);after=type.getMethod("withProgress",progressType).invoke(after,progress);
        // Checks that every record component except balance and progress is equal before and
        // after, so the with-methods cannot silently change other profile data.
        for(RecordComponent component:type.getRecordComponents()){if(!component.getName().equals("balance")&&!component.getName().equals("progress")&&!Objects.equals(component.getAccessor().invoke(before),component.getAccessor().invoke(after)))throw new IllegalStateException("Profile preservation failed");}
        return(CompoundTag)codec().encodeStart(NbtOps.INSTANCE,after).getOrThrow();
    }catch(ReflectiveOperationException e){throw new IllegalStateException("daily.contracts.wallet_error",e);}}
    /**
     * Refuses to write when the profile has changed since the expected snapshot was taken.
     */
    public static void install(ServerPlayer p,CompoundTag expected,CompoundTag next){if(!current(p).equals(expected))throw new IllegalStateException("daily.contracts.wallet_ambiguous");
        try{p.setData(attachment(),codec().parse(NbtOps.INSTANCE,next).getOrThrow());}catch(ReflectiveOperationException e){throw new IllegalStateException("daily.contracts.wallet_error",e);}}
    /**
     * Sends a profile sync packet; every failure is ignored.
     */
    public static void sync(ServerPlayer p){try{Class<?> c=Class.forName("pt.cronicasrp.network.ProfileNetwork");int sync=Class.forName("pt.cronicasrp.network.ProfilePackets").getField("SYNC").getInt(null);c.getMethod("send",ServerPlayer.class,int.class,String.class).invoke(null,p,sync,"");}catch(ReflectiveOperationException|RuntimeException|LinkageError ignored){}}
    /**
     * Falls back to the game profile name when no profile is available or reading it fails.
     */
    public static String name(ServerPlayer p){try{if(ChroniclesBridge.available(p)){Object profile=p.getData(attachment());return(String)profile.getClass().getMethod("name").invoke(profile);}}catch(ReflectiveOperationException|RuntimeException|LinkageError ignored){}return p.getGameProfile().getName();}
}
