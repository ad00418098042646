// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** A player's connection: what the player was told, and the payloads kept for a player that is not the client's. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> actionBar = new ArrayList<>();
    private final List<CustomPacketPayload> payloads = new ArrayList<>();
    private boolean accepting = true;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; player.connection = this; }

    public void receive(Component message, boolean onActionBar) { (onActionBar ? actionBar : chat).add(message); }
    public List<Component> chat() { return chat; }
    public List<Component> actionBar() { return actionBar; }
    public List<CustomPacketPayload> payloads() { return payloads; }
    public void keep(CustomPacketPayload payload) { payloads.add(payload); }
    public boolean isAcceptingMessages() { return accepting; }
    public void disconnect() { accepting = false; }
    public boolean hasChannel(ResourceLocation id) { return PacketDistributor.registered(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
}
