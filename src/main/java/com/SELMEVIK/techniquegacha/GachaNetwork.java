/*
 * Registers three messages on one channel in a fixed order: a roll request and a
 * finished-animation report going to the server, and an animation start going to the client. Each
 * message is tied to its encode, decode and handle methods. Ids are given by position (0, 1, 2),
 * so both sides must run register the same way for the ids to match.
 */
package com.SELMEVIK.techniquegacha;

import com.SELMEVIK.techniquegacha.network.AnimationFinishedPacket;
import com.SELMEVIK.techniquegacha.network.RequestRollPacket;
import com.SELMEVIK.techniquegacha.network.StartAnimationPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's channel: the client asks for a roll, the server starts the client's animation, and
 * the client reports when the animation has ended.
 */
public final class GachaNetwork {
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Both the client and the server checks accept only the exact string "1", so a peer that
     * reports any other protocol version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("techniquegacha", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );

    private GachaNetwork() {
    }

    public static void register() {
        // Each post-increment hands the current id to one message, giving 0, 1 and then 2 to the
        // last call, which uses id without incrementing.
        int id = 0;
        CHANNEL.registerMessage(id++, RequestRollPacket.class, RequestRollPacket::encode,
            RequestRollPacket::decode, RequestRollPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, StartAnimationPacket.class, StartAnimationPacket::encode,
            StartAnimationPacket::decode, StartAnimationPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id, AnimationFinishedPacket.class, AnimationFinishedPacket::encode,
            AnimationFinishedPacket::decode, AnimationFinishedPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }
}
