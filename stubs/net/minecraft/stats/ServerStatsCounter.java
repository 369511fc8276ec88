package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's ServerStatsCounter: a player's statistics, kept as JSON in
 * stats/&lt;uuid&gt;.json as the real server keeps them; the host counts play time.
 */
public class ServerStatsCounter {
    private static final Stat<?> PLAY_TIME = Stats.f_12988_.m_12902_(Stats.f_144255_);
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    /** getValue */
    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** Adds ticks to the play time statistic. */
    public void increment(int ticks) {
        values.merge(PLAY_TIME, ticks, Integer::sum);
    }

    /** Reads the play time back from the stats file. */
    public void load(Path file) throws IOException {
        JsonObject custom = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
            .getAsJsonObject("stats").getAsJsonObject("minecraft:custom");
        // Only play time is kept; a file without it throws here, while Minecraft reads whatever
        // stats are present.
        values.put(PLAY_TIME, custom.get(Stats.f_144255_.toString()).getAsInt());
    }

    /** Writes {"stats":{"minecraft:custom":{"minecraft:play_time":N}},"DataVersion":3465}. */
    public void save(Path file) throws IOException {
        JsonObject custom = new JsonObject();
        custom.addProperty(Stats.f_144255_.toString(), m_13015_(PLAY_TIME));
        JsonObject stats = new JsonObject();
        stats.add("minecraft:custom", custom);
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        root.addProperty("DataVersion", 3465);
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString());
    }
}
