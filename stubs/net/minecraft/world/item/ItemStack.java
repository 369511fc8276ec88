package net.minecraft.world.item;

/** Stand-in for Minecraft's ItemStack: an item and a count; a count of 0 is an empty stack. */
public class ItemStack {
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static ItemStack empty() {
        return new ItemStack(null, 0);
    }

    /** getItem: null for an empty stack. */
    public Item m_41720_() {
        // Null here; Minecraft returns air.
        return count > 0 ? item : null;
    }

    /** shrink */
    public void m_41774_(int amount) {
        count = Math.max(0, count - amount);
    }

    public int getCount() {
        return count;
    }
}
