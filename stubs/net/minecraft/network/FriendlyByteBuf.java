package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with a write index and a read
 * index. Strings are UTF-8 behind a var-int byte length.
 */
public class FriendlyByteBuf {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this(new byte[0]);
    }

    public FriendlyByteBuf(byte[] bytes) {
        this.bytes = bytes;
        this.writerIndex = bytes.length;
    }

    /** The bytes written so far and not read. */
    public byte[] readableByteArray() {
        return Arrays.copyOfRange(bytes, readerIndex, writerIndex);
    }

    private void writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(16, bytes.length * 2));
        }
        bytes[writerIndex++] = (byte) value;
    }

    private byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("No bytes left to read at index " + readerIndex);
        }
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeDouble(double value) {
        for (byte b : ByteBuffer.allocate(Double.BYTES).putDouble(value).array()) {
            writeByte(b);
        }
        return this;
    }

    public double readDouble() {
        ByteBuffer buffer = ByteBuffer.allocate(Double.BYTES);
        for (int i = 0; i < Double.BYTES; i++) {
            buffer.put(readByte());
        }
        return buffer.getDouble(0);
    }

    /** writeVarInt: seven bits a byte, low bits first, the high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String value) {
        // Minecraft's writeUtf also rejects a string longer than its 32767-character limit, but
        // this stub writes any length.
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(utf8.length);
        for (byte b : utf8) {
            writeByte(b);
        }
        return this;
    }

    /** readUtf */
    public String m_130277_() {
        int length = m_130242_();
        // This only checks that the length fits in the bytes left. Minecraft's readUtf also
        // rejects strings over its 32767-character limit and throws a decoder error instead.
        if (length < 0 || length > writerIndex - readerIndex) {
            throw new IndexOutOfBoundsException("String length " + length + " is past the end of the buffer");
        }
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }
}
