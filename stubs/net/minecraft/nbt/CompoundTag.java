package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for Minecraft's CompoundTag: named tags. Absent or mistyped values read as 0 or "". */
public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so writes follow it; Minecraft's compound uses a HashMap,
     * whose order is not fixed.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    static CompoundTag readPayload(DataInput input) throws IOException {
        CompoundTag compound = new CompoundTag();
        for (byte id = input.readByte(); id != TAG_END; id = input.readByte()) {
            String name = input.readUTF();
            compound.tags.put(name, Tag.read(id, input));
        }
        return compound;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    /** put(String, Tag) */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new NumberTag(NumberTag.TAG_INT, value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new NumberTag(NumberTag.TAG_LONG, value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, new NumberTag(NumberTag.TAG_DOUBLE, value));
    }

    /** get */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** contains(String) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(String, int typeId) */
    public boolean m_128425_(String key, int typeId) {
        // Type id 99 matches no tag here, while Minecraft treats 99 as any numeric type.
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == typeId;
    }

    /** getCompound: a new, unattached compound when the key holds none. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** getString */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag string ? string.m_7916_() : "";
    }

    /** getInt */
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumberTag number ? number.value.intValue() : 0;
    }

    /** getLong */
    public long m_128454_(String key) {
        return tags.get(key) instanceof NumberTag number ? number.value.longValue() : 0L;
    }
}
