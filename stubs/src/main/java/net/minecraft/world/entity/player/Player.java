// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }
    public abstract boolean isCreative();
    public abstract boolean isSpectator();
    public void displayClientMessage(Component message, boolean actionBar) {}
    /**
     * Only spectators are refused here; the game also refuses players without build rights, as in
     * adventure mode, save where the stack allows it.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return !isSpectator(); }

    /** A pickaxe is the right tool for a block that needs one; any tool, or none, for the rest. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        if (!state.requiresCorrectToolForDrops()) return true;
        // Any pickaxe counts here, of any tier; the game asks the held stack whether it suits the
        // block.
        var id = getMainHandItem().getItem().toString();
        return id.endsWith("_pickaxe");
    }

    /** Throws the stack out at the player's feet as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack.copy());
        stack.setCount(0);
        level().addFreshEntity(entity);
        return entity;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.put("Inventory", inventory.save(new ListTag())); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND)); }
}
