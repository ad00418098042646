// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.multiplayer;

/** The client's connection to the server it joined. */
public class ClientPacketListener {}
