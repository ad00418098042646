// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.entity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level value) { level = value; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public void setPos(double px, double py, double pz) { x = px; y = py; z = pz; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public void setYRot(float value) { yRot = value; }
    public double distanceToSqr(Vec3 point) { return position().distanceToSqr(point); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isAlive() { return !removed; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    /**
     * Always the one shared registry access here; the game returns the registry access of the
     * entity's level.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public CompoundTag getPersistentData() { return persistentData; }
    public void sendSystemMessage(Component message) {}
    public boolean hasPermissions(int level) { return false; }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) { return (T) attachments.computeIfAbsent(type, t -> t.create()); }
    public <T> void setData(AttachmentType<T> type, T value) { attachments.put(type, value); }

    /** UUID as four ints, position, the persistent data under NeoForgeData and the saved attachments under neoforge:attachments. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only the UUID, position, persistent data and attachments are written here. The game also
        // saves motion, rotation, fall distance, fire, air and its other entity fields, and its
        // load reads them back.
        tag.putUUID("UUID", uuid);
        ListTag pos = new ListTag();
        for (double v : new double[] {x, y, z}) pos.add(DoubleTag.valueOf(v));
        tag.put("Pos", pos);
        tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> { if (type.codec() != null) saved.put(type.name(), encode(type, value)); });
        if (!saved.isEmpty()) tag.put("neoforge:attachments", saved);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        persistentData = tag.getCompound("NeoForgeData").copy();
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String name : saved.getAllKeys()) {
            AttachmentType<?> type = AttachmentType.named(name);
            if (type != null) type.codec().parse(NbtOps.INSTANCE, saved.get(name)).result().ifPresent(value -> attachments.put(type, value));
        }
        readAdditionalSaveData(tag);
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(AttachmentType<T> type, Object value) { return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow(); }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
}
