// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

/** Posted as a mob finishes spawning; a cancelled spawn does not go into the world. */
public class FinalizeSpawnEvent extends Event {
    private final Mob mob;
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, MobSpawnType spawnType) { this.mob = mob; this.spawnType = spawnType; }

    public Mob getEntity() { return mob; }
    public MobSpawnType getSpawnType() { return spawnType; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
}
