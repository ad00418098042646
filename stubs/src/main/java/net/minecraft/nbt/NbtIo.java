// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format, gzip-compressed for files: a named root compound. */
public final class NbtIo {
    private NbtIo() {}

    /**
     * Opens the file with default options, without the SYNC option Minecraft uses when writing
     * these files.
     */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) { writeCompressed(tag, out); }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) { write(tag, out); }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, accounter); }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) { return read(in, accounter); }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readTag(in, Tag.TAG_COMPOUND, accounter, 0);
    }

    private static Tag readTag(DataInput in, int type, NbtAccounter accounter, int depth) throws IOException {
        // Too deep a nesting throws IOException here, where Minecraft's NbtAccounter throws
        // NbtAccounterException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // Each tag costs a flat 8 bytes plus its payload here, so a quota runs out at other sizes
        // than in Minecraft, which charges a fixed size per tag type.
        accountable(accounter, 8);
        switch (type) {
            case Tag.TAG_BYTE: return new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag(type, in.readShort());
            case Tag.TAG_INT: return new NumericTag(type, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(type, in.readDouble());
            case Tag.TAG_STRING: { String s = in.readUTF(); accountable(accounter, 2L * s.length()); return StringTag.valueOf(s); }
            case Tag.TAG_BYTE_ARRAY: case Tag.TAG_INT_ARRAY: case Tag.TAG_LONG_ARRAY: {
                int length = in.readInt();
                accountable(accounter, (long) length * (type == Tag.TAG_BYTE_ARRAY ? 1 : type == Tag.TAG_INT_ARRAY ? 4 : 8));
                long[] values = new long[length];
                for (int i = 0; i < length; i++) values[i] = type == Tag.TAG_BYTE_ARRAY ? in.readByte() : type == Tag.TAG_INT_ARRAY ? in.readInt() : in.readLong();
                return new ArrayTag(type, values);
            }
            case Tag.TAG_LIST: {
                int elementType = in.readByte();
                int length = in.readInt();
                accountable(accounter, 4L * length);
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(readTag(in, elementType, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                int id;
                while ((id = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    accountable(accounter, 2L * key.length());
                    compound.put(key, readTag(in, id, accounter, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static void accountable(NbtAccounter accounter, long bytes) { accounter.accountBytes(bytes); }
}
