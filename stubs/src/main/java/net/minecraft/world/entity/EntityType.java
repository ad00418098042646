// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class EntityType<T extends Entity> {
    public static final EntityType<Animal> PIG = register("pig", Animal::new);
    public static final EntityType<Animal> COW = register("cow", Animal::new);
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new);
    public static final EntityType<Player> PLAYER = register("player", null);
    /**
     * Item has no factory here, so create gives null for it; in the game, create makes an item
     * entity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", null);

    private final Factory<T> factory;

    private EntityType(Factory<T> factory) { this.factory = factory; }

    public static void bootstrap() {}

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory) {
        EntityType<T> type = new EntityType<>(factory);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /**
     * Makes the entity standing on the block's centre; a mob is finalized with FinalizeSpawnEvent
     * for the spawn type and stays out of the world when a listener cancels the spawn. Natural
     * spawning, chunk generation, spawners and eggs all come here; null when nothing spawned.
     */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level);
        if (entity == null) return null;
        // The yaw stays at zero here and the mob's own finalizeSpawn is not run; the game turns a
        // new mob to a random yaw and runs finalizeSpawn after the event.
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entity instanceof Mob mob && NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, spawnType)).isSpawnCancelled()) return null;
        level.addFreshEntity(entity);
        return entity;
    }

    @FunctionalInterface
    public interface Factory<T extends Entity> { T create(EntityType<T> type, Level level); }
}
