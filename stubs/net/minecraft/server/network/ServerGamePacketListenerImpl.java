/*
 * Instead of sending anything, the stub prints titles and subtitles with the last timing it
 * received. Packets of any other type are silently ignored.
 */
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import standin.GameHost;

/** Stand-in for a player's connection: shows the titles a client would show that player. */
public class ServerGamePacketListenerImpl {
    private final String playerName;
    private ClientboundSetTitlesAnimationPacket times = new ClientboundSetTitlesAnimationPacket(10, 70, 20);

    public ServerGamePacketListenerImpl(String playerName) {
        this.playerName = playerName;
    }

    /** send */
    public void m_9829_(Packet packet) {
        String timing = " (" + times.fadeIn() + "/" + times.stay() + "/" + times.fadeOut() + " ticks)";
        if (packet instanceof ClientboundSetTitlesAnimationPacket animation) {
            times = animation;
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            GameHost.show("title " + playerName + ": " + title.text().getString() + timing);
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            GameHost.show("subtitle " + playerName + ": " + subtitle.text().getString() + timing);
        }
    }
}
