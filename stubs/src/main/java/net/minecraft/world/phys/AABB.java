// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.phys;

public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public boolean contains(AABB o) {
        return o.minX >= minX && o.minY >= minY && o.minZ >= minZ && o.maxX <= maxX && o.maxY <= maxY && o.maxZ <= maxZ;
    }
}
