package net.minecraft.server.level;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerLevel: the server side of the world. */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    /** sendParticles: returns how many players the particles were sent to. */
    public int m_8767_(SimpleParticleType type, double x, double y, double z, int count,
                       double xSpread, double ySpread, double zSpread, double speed) {
        // All players count; Minecraft counts nearby ones.
        return server.m_6846_().m_11314_().size();
    }
}
