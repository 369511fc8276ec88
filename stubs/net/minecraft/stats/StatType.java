package net.minecraft.stats;

/** Stand-in for Minecraft's StatType: a family of statistics keyed by a value. */
public class StatType<T> {
    /** get: the statistic of this type for the value. */
    public Stat<T> m_12902_(T value) {
        return new Stat<>(this, value);
    }
}
