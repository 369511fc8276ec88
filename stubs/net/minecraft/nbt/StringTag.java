package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's StringTag. */
public class StringTag implements Tag {
    private final String value;

    StringTag(String value) {
        this.value = value;
    }

    /** getAsString() */
    public String m_7916_() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(value);
    }
}
