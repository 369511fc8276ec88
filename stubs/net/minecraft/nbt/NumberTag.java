package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's numeric tags: int (3), long (4) and double (6). */
final class NumberTag implements Tag {
    static final byte TAG_INT = 3;
    static final byte TAG_LONG = 4;
    static final byte TAG_DOUBLE = 6;

    private final byte id;
    final Number value;

    NumberTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    static NumberTag readPayload(byte id, DataInput input) throws IOException {
        // Only int, long and double read here; Minecraft also has byte, short and float tags,
        // which throw IOException here.
        return switch (id) {
            case TAG_INT -> new NumberTag(id, input.readInt());
            case TAG_LONG -> new NumberTag(id, input.readLong());
            case TAG_DOUBLE -> new NumberTag(id, input.readDouble());
            default -> throw new IOException("Unsupported NBT tag type " + id);
        };
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (id) {
            case TAG_INT -> output.writeInt(value.intValue());
            case TAG_LONG -> output.writeLong(value.longValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }
}
