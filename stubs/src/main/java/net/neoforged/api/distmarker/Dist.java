// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
