package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import standin.GameHost;

/** Stand-in for Minecraft's ServerPlayer: a player on the server, with chat, sounds and stats. */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(profile.getName());
    }

    /** getStats */
    public ServerStatsCounter m_8951_() {
        return stats;
    }

    /** createCommandSourceStack: operators run at permission level 4, others at 0. */
    public CommandSourceStack m_20203_() {
        // Operators always get level 4 here; Minecraft takes the level from the operator list.
        return new CommandSourceStack(f_8924_, this, f_8924_.m_6846_().m_11303_(m_36316_()) ? 4 : 0);
    }

    /** sendSystemMessage: a chat line for this player. */
    public void m_213846_(Component message) {
        GameHost.show("chat " + m_36316_().getName() + ": " + message.getString());
    }

    /** playNotifySound: a sound only this player hears. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        GameHost.show(String.format(Locale.ROOT, "sound %s: %s volume %.2f pitch %.2f",
            m_36316_().getName(), sound.name(), volume, pitch));
    }

    /** getSoundSource */
    public SoundSource m_5720_() {
        return SoundSource.PLAYERS;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return f_8924_.overworld();
    }
}
