package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge's PacketDistributor: PLAYER sends to one player's client. */
public final class PacketDistributor<T extends ServerPlayer> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {
    }

    /**
     * Reads the supplier at once, while Forge reads it only when the message is sent.
     */
    public PacketTarget with(Supplier<T> player) {
        return new PacketTarget(player.get());
    }

    public record PacketTarget(ServerPlayer player) {
    }
}
