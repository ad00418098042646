// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Sends payloads within the one JVM: each one is encoded with its codec and decoded again, then
 * handed to the handler on the other side. Payloads for a player who is not the client's are kept
 * on that player's connection.
 */
public final class PacketDistributor {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new ConcurrentHashMap<>();

    private PacketDistributor() {}

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        if (REGISTERED.putIfAbsent(type.id(), new Registration<>(codec, handler, toServer)) != null)
            throw new IllegalStateException("Duplicate payload type " + type.id());
    }

    public static boolean registered(ResourceLocation id) { return REGISTERED.containsKey(id); }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = client == null ? null : client.getSingleplayerServer();
        // Works only when a single-player server and a client player share this JVM; NeoForge
        // sends over the client's connection to any server.
        if (server == null || client.player == null) throw new IllegalStateException("Cannot send serverbound payloads on the server");
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        if (sender == null) return;
        deliver(payload, true, sender, server::execute);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Only this JVM's own client player gets the payload handled; any other player's payload
        // is only kept on its connection, whereas NeoForge sends it over that connection.
        if (client != null && client.player != null && client.player.getUUID().equals(player.getUUID())) {
            deliver(payload, false, client.player, client::execute);
        } else if (player.connection != null) {
            player.connection.keep(roundTrip(payload, false));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toServer, Player player, java.util.function.Consumer<Runnable> executor) {
        Registration<T> registration = (Registration<T>) registration(payload, toServer);
        T decoded = (T) roundTrip(payload, toServer);
        registration.handler().handle(decoded, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, executor::accept); }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload roundTrip(CustomPacketPayload payload, boolean toServer) {
        Registration registration = registration(payload, toServer);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) registration.codec().decode(buffer);
        if (buffer.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        return decoded;
    }

    private static Registration<?> registration(CustomPacketPayload payload, boolean toServer) {
        Registration<?> registration = REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + (toServer ? "the server" : "the client"));
        return registration;
    }
}
