// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots, the first nine being the hotbar. */
public class Inventory {
    /**
     * Only the 36 main slots exist here; the game's inventory also holds and saves four armor
     * slots and an offhand slot.
     */
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final Player player;
    public int selected;
    private int changes;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setChanged() { changes++; }

    /** Tops up matching stacks, then fills empty slots; true when the whole stack went in, else the stack keeps the rest. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Matching slots fill from 0 upward; the game fills the selected slot and the offhand
        // first.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int add = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                if (add > 0) { slot.grow(add); stack.shrink(add); }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int add = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(add));
                stack.shrink(add);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag slot = (CompoundTag) items.get(i).save(player.registryAccess());
            slot.putByte("Slot", (byte) i);
            list.add(slot);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slot = list.getCompound(i);
            int index = slot.getByte("Slot") & 255;
            if (index < items.size()) ItemStack.parse(player.registryAccess(), slot).ifPresent(s -> items.set(index, s));
        }
    }
}
