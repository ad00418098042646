// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape as a union of boxes in block units. */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    /** The same volume with every box that lies inside another one dropped, in a fixed order. */
    public VoxelShape optimize() {
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            boolean inside = false;
            for (int j = 0; j < boxes.size() && !inside; j++)
                inside = j != i && boxes.get(j).contains(box) && (!box.equals(boxes.get(j)) || j < i);
            if (!inside) kept.add(box);
        }
        kept.sort(Comparator.comparingDouble(AABB::minX).thenComparingDouble(AABB::minY).thenComparingDouble(AABB::minZ)
                .thenComparingDouble(AABB::maxX).thenComparingDouble(AABB::maxY).thenComparingDouble(AABB::maxZ));
        return new VoxelShape(kept);
    }

    /** True when one box covers the whole block face on that side. */
    public boolean isFaceFull(Direction side) {
        return boxes.stream().anyMatch(b -> switch (side) {
            case UP -> b.maxY() >= 1 && full(b.minX(), b.maxX(), b.minZ(), b.maxZ());
            case DOWN -> b.minY() <= 0 && full(b.minX(), b.maxX(), b.minZ(), b.maxZ());
            case NORTH -> b.minZ() <= 0 && full(b.minX(), b.maxX(), b.minY(), b.maxY());
            case SOUTH -> b.maxZ() >= 1 && full(b.minX(), b.maxX(), b.minY(), b.maxY());
            case WEST -> b.minX() <= 0 && full(b.minY(), b.maxY(), b.minZ(), b.maxZ());
            case EAST -> b.maxX() >= 1 && full(b.minY(), b.maxY(), b.minZ(), b.maxZ());
        });
    }

    private static boolean full(double minA, double maxA, double minB, double maxB) { return minA <= 0 && maxA >= 1 && minB <= 0 && maxB >= 1; }

    @Override public boolean equals(Object other) { return other instanceof VoxelShape s && s.boxes.equals(boxes); }
    @Override public int hashCode() { return boxes.hashCode(); }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
