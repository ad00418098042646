package pt.contracts.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import pt.contracts.ContractsService;
import pt.contracts.client.ContractsScreen;

public final class ContractsNetwork {
    private ContractsNetwork() {}
    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string for these payloads.
        var r = event.registrar("1");
        // Work is moved to the main thread. Actions whose sender is not a server player are
        // ignored.
        r.playToServer(ContractsPackets.Action.TYPE, ContractsPackets.Action.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) ContractsService.action(player, p);
        }));
        r.playToClient(ContractsPackets.Board.TYPE, ContractsPackets.Board.CODEC, (p, c) -> c.enqueueWork(() -> ContractsScreen.receive(p.json())));
    }
    public static void send(String operation, String contractId, String title, String item, int quantity, long reward, String currency) {
        PacketDistributor.sendToServer(new ContractsPackets.Action(operation, contractId, title, item, quantity, reward, currency));
    }
    /**
     * The board's JSON travels as a string and is parsed again by the receiver.
     */
    public static void send(ServerPlayer player, String json) { PacketDistributor.sendToPlayer(player, new ContractsPackets.Board(json)); }
}
