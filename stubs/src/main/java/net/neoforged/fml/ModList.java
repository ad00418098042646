// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The loaded mods: this mod, and the optional ones a run enables. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = Collections.synchronizedSet(new LinkedHashSet<>());

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    public void setLoaded(String modId, boolean value) { if (value) loaded.add(modId); else loaded.remove(modId); }
}
