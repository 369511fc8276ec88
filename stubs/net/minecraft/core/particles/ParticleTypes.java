package net.minecraft.core.particles;

/** Stand-in for Minecraft's ParticleTypes: the particles the mod spawns, by their SRG names. */
public final class ParticleTypes {
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("f_123747_");
    public static final SimpleParticleType f_123767_ = new SimpleParticleType("f_123767_");
    public static final SimpleParticleType f_123771_ = new SimpleParticleType("f_123771_");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("f_123810_");

    private ParticleTypes() {
    }
}
