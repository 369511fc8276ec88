package net.minecraft.sounds;

/** Stand-in for Minecraft's SoundSource: the volume slider a sound plays under. */
public enum SoundSource {
    PLAYERS
}
