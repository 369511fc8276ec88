package net.minecraft.sounds;

/** Stand-in for Minecraft's SoundEvent, named by the SoundEvents field that holds it. */
public record SoundEvent(String name) {
}
