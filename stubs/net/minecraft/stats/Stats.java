package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's Stats: the custom statistics and the play time key. */
public final class Stats {
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    /** PLAY_TIME */
    public static final ResourceLocation f_144255_ = new ResourceLocation("minecraft", "play_time");

    private Stats() {
    }
}
