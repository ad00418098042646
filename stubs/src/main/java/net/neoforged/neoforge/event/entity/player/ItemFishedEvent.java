// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a fishing hook reels in a catch, before the catch is handed over. */
public class ItemFishedEvent extends PlayerEvent implements ICancellableEvent {
    private final List<ItemStack> drops;
    private final FishingHook hook;
    private int rodDamage;

    public ItemFishedEvent(List<ItemStack> drops, int rodDamage, FishingHook hook) { super(hook.getPlayerOwner()); this.drops = List.copyOf(drops); this.rodDamage = rodDamage; this.hook = hook; }

    public List<ItemStack> getDrops() { return drops; }
    public FishingHook getHookEntity() { return hook; }
    public int getRodDamage() { return rodDamage; }
}
