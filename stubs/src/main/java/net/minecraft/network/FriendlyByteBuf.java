// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** A byte buffer that is written, then read from the start; strings are a VarInt byte length and UTF-8. */
public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data;
    private int reader;

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) { out.write(value & 127 | 128); value >>>= 7; }
        out.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0, size = 0, b;
        do {
            b = readByte();
            value |= (b & 127) << size++ * 7;
            if (size > 5) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // Too-long strings throw IllegalArgumentException here, where Minecraft throws Netty's
        // EncoderException.
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Bad lengths throw IllegalStateException here, where Minecraft throws Netty's
        // DecoderException.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0 || reader + length > data().length) throw new IllegalStateException("The received encoded string buffer length is less than zero or past the end");
        String value = new String(data(), reader, length, StandardCharsets.UTF_8);
        reader += length;
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeInt(int value) { for (int i = 3; i >= 0; i--) out.write(value >>> i * 8); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 255; return v; }
    public FriendlyByteBuf writeLong(long value) { writeInt((int) (value >>> 32)); return writeInt((int) value); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }

    public byte readByte() {
        if (reader >= data().length) throw new IndexOutOfBoundsException("readerIndex(" + reader + ") exceeds writerIndex(" + data().length + ")");
        return data()[reader++];
    }

    public int readableBytes() { return data().length - reader; }

    private byte[] data() { if (data == null || data.length != out.size()) data = out.toByteArray(); return data; }
}
