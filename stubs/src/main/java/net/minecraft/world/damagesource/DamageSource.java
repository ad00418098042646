// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** The kind of damage, the entity that dealt it directly, and the one behind it. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(ResourceKey<DamageType> type, Entity direct, Entity causing) {
        this.type = BuiltInRegistries.DAMAGE_TYPE.getHolder(type.location()).orElseThrow();
        this.direct = direct;
        this.causing = causing;
    }

    public Entity getDirectEntity() { return direct; }
    public Entity getEntity() { return causing; }
    public boolean is(ResourceKey<DamageType> key) { return type.unwrapKey().orElseThrow() == key; }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
}
