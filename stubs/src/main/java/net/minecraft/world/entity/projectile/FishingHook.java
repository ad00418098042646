// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

/**
 * A cast line. The stand-in rolls no fishing loot: whether the water is open is given at the cast,
 * and what bites is given by the run; reeling in does the rest as the game does.
 */
public class FishingHook extends Projectile {
    private final boolean openWater;
    private final List<ItemStack> biting = new ArrayList<>();

    public FishingHook(Player owner, Level level, boolean openWater) {
        super(EntityType.FISHING_BOBBER, level);
        setOwner(owner);
        this.openWater = openWater;
        if (owner != null) setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player player ? player : null; }
    public boolean isOpenWaterFishing() { return openWater; }

    /** Something bites: reeling in now brings these stacks up. */
    public void bite(List<ItemStack> loot) {
        biting.clear();
        loot.forEach(stack -> biting.add(stack.copy()));
    }

    /**
     * Reels in. With a bite, ItemFishedEvent is posted with the hook and the catch; unless it is
     * cancelled the owner gets the catch (what the inventory cannot hold falls at the owner's
     * feet). The hook is gone either way. Returns the damage the rod takes.
     */
    public int retrieve(ItemStack rod) {
        Player owner = getPlayerOwner();
        if (level().isClientSide || owner == null || isRemoved()) return 0;
        int damage = 0;
        if (!biting.isEmpty()) {
            ItemFishedEvent event = NeoForge.EVENT_BUS.post(new ItemFishedEvent(biting, 1, this));
            if (event.isCanceled()) {
                discard();
                return event.getRodDamage();
            }
            for (ItemStack stack : event.getDrops()) {
                ItemStack given = stack.copy();
                if (!owner.getInventory().add(given)) owner.drop(given, false);
            }
            damage = event.getRodDamage();
            biting.clear();
        }
        discard();
        return damage;
    }
}
