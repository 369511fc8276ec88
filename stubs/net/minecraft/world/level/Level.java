package net.minecraft.world.level;

/** Stand-in for Minecraft's Level: here only which side it lives on. */
public class Level {
    /** isClientSide */
    public final boolean f_46443_;

    public Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    /** isClientSide() */
    public boolean m_5776_() {
        return f_46443_;
    }
}
