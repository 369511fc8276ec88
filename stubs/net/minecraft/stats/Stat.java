package net.minecraft.stats;

/** Stand-in for Minecraft's Stat: one statistic, equal to any other of the same type and value. */
public record Stat<T>(StatType<T> type, T value) {
}
