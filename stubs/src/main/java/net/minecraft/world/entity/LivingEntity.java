// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private float health = 20.0f;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public boolean isDeadOrDying() { return health <= 0.0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0f; }

    /** Takes the damage; at zero health the death event is posted and, unless cancelled, the entity dies. */
    public boolean hurt(DamageSource source, float amount) {
        if (isDeadOrDying()) return false;
        health = Math.max(0.0f, health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) { health = Math.max(health, 1.0f); return; }
        if (!(this instanceof net.minecraft.world.entity.player.Player)) discard();
    }
}
