// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Plays nothing aloud: the sounds played are recorded. */
public class SoundManager {
    private final List<SimpleSoundInstance> played = new ArrayList<>();
    public void play(SimpleSoundInstance sound) { played.add(sound); }
    public List<SimpleSoundInstance> played() { return played; }
}
