// Stand-in of the optional mod Chronicles RP (mod id cronicasrp), written from this mod's calls.
package pt.cronicasrp.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;

/** Sends a player their profile; the stand-in keeps what each send carried. */
public final class ProfileNetwork {
    public record Sent(ServerPlayer player, int kind, CharacterProfile profile) {}
    private static final List<Sent> SENT = new ArrayList<>();

    private ProfileNetwork() {}

    public static void send(ServerPlayer player, int kind, String detail) { SENT.add(new Sent(player, kind, player.getData(ModAttachments.PROFILE.get()))); }
    public static List<Sent> sent() { return SENT; }
}
