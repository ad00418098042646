// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private final boolean openWater;

    public FishingHook(Player owner, Level level, boolean openWater) {
        super(EntityType.FISHING_BOBBER, level);
        setOwner(owner);
        this.openWater = openWater;
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player player ? player : null; }
    public boolean isOpenWaterFishing() { return openWater; }
}
