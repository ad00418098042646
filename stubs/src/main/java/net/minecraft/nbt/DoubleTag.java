// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.nbt;

public final class DoubleTag {
    private DoubleTag() {}
    public static Tag valueOf(double value) { return new NumericTag(Tag.TAG_DOUBLE, value); }
}
