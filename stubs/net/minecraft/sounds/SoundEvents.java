package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's SoundEvents: the sounds the mod plays, named by their SRG names. */
public final class SoundEvents {
    /**
     * Each event is just its field name. Nothing here ties it to a sound id or sound file, unlike
     * Minecraft's registered events.
     */
    public static final SoundEvent f_11736_ = new SoundEvent("f_11736_");
    public static final SoundEvent f_11739_ = new SoundEvent("f_11739_");
    public static final SoundEvent f_11860_ = new SoundEvent("f_11860_");
    public static final SoundEvent f_11871_ = new SoundEvent("f_11871_");
    public static final SoundEvent f_11887_ = new SoundEvent("f_11887_");
    public static final SoundEvent f_11894_ = new SoundEvent("f_11894_");
    public static final SoundEvent f_12049_ = new SoundEvent("f_12049_");
    public static final SoundEvent f_12275_ = new SoundEvent("f_12275_");
    public static final SoundEvent f_12376_ = new SoundEvent("f_12376_");
    public static final SoundEvent f_12497_ = new SoundEvent("f_12497_");
    public static final SoundEvent f_12513_ = new SoundEvent("f_12513_");
    public static final SoundEvent f_144243_ = new SoundEvent("f_144243_");
    public static final Holder<SoundEvent> f_12215_ = new Holder<>(new SoundEvent("f_12215_"));

    private SoundEvents() {
    }
}
