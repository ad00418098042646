/*
 * Registers the daily contract payloads and wraps sending them: one request type from client to
 * server, plus snapshot and finale types from server to client. Each handler defers its work
 * through enqueueWork. Requests reach DailyService only when the sender is a ServerPlayer.
 */
package pt.contracts.daily;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import pt.contracts.client.DailyCinematic;
import pt.contracts.client.DailyScreen;

public final class DailyNetwork {
    private DailyNetwork() {}
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered through this registrar carries the version "3".
        var r = event.registrar("3");
        r.playToServer(DailyPackets.Request.TYPE, DailyPackets.Request.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) DailyService.request(player, p.operation(), p.json());
        }));
        r.playToClient(DailyPackets.Snapshot.TYPE, DailyPackets.Snapshot.CODEC, (p, c) -> c.enqueueWork(() -> DailyScreen.receive(p.json())));
        r.playToClient(DailyPackets.Finale.TYPE, DailyPackets.Finale.CODEC, (p, c) -> c.enqueueWork(() -> DailyCinematic.receive(p.json())));
    }
    /**
     * The JSON object is sent in its string form.
     */
    public static void request(String operation, JsonObject json) { PacketDistributor.sendToServer(new DailyPackets.Request(operation, json.toString())); }
    public static void snapshot(ServerPlayer p, String json) { PacketDistributor.sendToPlayer(p, new DailyPackets.Snapshot(json)); }
    public static void finale(ServerPlayer p, String json) { PacketDistributor.sendToPlayer(p, new DailyPackets.Finale(json)); }
}
