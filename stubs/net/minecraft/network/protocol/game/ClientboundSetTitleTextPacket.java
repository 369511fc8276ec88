package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for Minecraft's title packet: the big text in the middle of the screen. */
public record ClientboundSetTitleTextPacket(Component text) implements Packet {
}
