package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.Locale;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import standin.GameHost;

/** Stand-in for Minecraft's LocalPlayer: the player the local client plays. */
public class LocalPlayer extends Player {
    public LocalPlayer(GameProfile profile) {
        super(profile);
    }

    /** playSound: a sound this client hears. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        // Records the sound as a line instead of playing it.
        GameHost.show(String.format(Locale.ROOT, "client sound %s: %s volume %.2f pitch %.2f",
            m_36316_().getName(), sound.name(), volume, pitch));
    }
}
