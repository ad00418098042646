// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of(".").toAbsolutePath().normalize();

    /** Points the game folder somewhere else; config is its config folder. */
    public static void setGameDir(Path path) { gameDir = path.toAbsolutePath().normalize(); }

    public Path get() { return this == GAMEDIR ? gameDir : gameDir.resolve("config"); }
}
