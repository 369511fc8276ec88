package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's ListTag: tags of one type, in order. */
public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * The inherited add and set throw UnsupportedOperationException here, while Minecraft's
     * ListTag accepts elements of its type.
     */
    private final List<Tag> items = new ArrayList<>();

    static ListTag readPayload(DataInput input) throws IOException {
        ListTag list = new ListTag();
        byte elementId = input.readByte();
        int size = input.readInt();
        for (int i = 0; i < size; i++) {
            list.items.add(Tag.read(elementId, input));
        }
        return list;
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(items.isEmpty() ? TAG_END : items.get(0).getId());
        output.writeInt(items.size());
        for (Tag item : items) {
            item.write(output);
        }
    }
}
