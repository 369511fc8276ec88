package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's ServerStatsCounter: a player's statistics; the host counts play time. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** getValue */
    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** Adds ticks to the play time statistic. */
    public void increment(int ticks) {
        values.merge(Stats.f_12988_.m_12902_(Stats.f_144255_), ticks, Integer::sum);
    }
}
