package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's LevelResource: a folder inside the world folder. */
public record LevelResource(String id) {
    /** PLAYER_STATS_DIR */
    public static final LevelResource f_78175_ = new LevelResource("stats");
    /** PLAYER_DATA_DIR */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
}
