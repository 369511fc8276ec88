package net.minecraft.core.particles;

/** Stand-in for Minecraft's SimpleParticleType, named by the ParticleTypes field that holds it. */
public record SimpleParticleType(String name) {
}
