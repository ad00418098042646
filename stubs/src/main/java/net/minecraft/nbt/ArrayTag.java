// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Byte, int and long arrays, told apart by id. */
public final class ArrayTag implements Tag {
    /**
     * One class for byte, int and long arrays, where Minecraft has ByteArrayTag, IntArrayTag and
     * LongArrayTag; toString prints plain Arrays.toString, not SNBT.
     */
    private final byte id;
    private final long[] values;

    ArrayTag(int id, long[] values) { this.id = (byte) id; this.values = values; }

    static ArrayTag bytes(byte[] data) { long[] v = new long[data.length]; for (int i = 0; i < data.length; i++) v[i] = data[i]; return new ArrayTag(TAG_BYTE_ARRAY, v); }
    static ArrayTag ints(int[] data) { return new ArrayTag(TAG_INT_ARRAY, Arrays.stream(data).asLongStream().toArray()); }

    public byte[] getAsByteArray() { byte[] b = new byte[values.length]; for (int i = 0; i < b.length; i++) b[i] = (byte) values[i]; return b; }
    public int[] getAsIntArray() { return Arrays.stream(values).mapToInt(v -> (int) v).toArray(); }
    public int size() { return values.length; }
    @Override public byte getId() { return id; }
    @Override public Tag copy() { return new ArrayTag(id, values.clone()); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            if (id == TAG_BYTE_ARRAY) out.writeByte((int) v); else if (id == TAG_INT_ARRAY) out.writeInt((int) v); else out.writeLong(v);
        }
    }
    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.id == id && Arrays.equals(t.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values) * 31 + id; }
    @Override public String toString() { return Arrays.toString(values); }
}
