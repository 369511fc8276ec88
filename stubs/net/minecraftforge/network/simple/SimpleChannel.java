package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stand-in for Forge's SimpleChannel between the one local client and the running server. A
 * message is written as its var-int index and its encoder's bytes, and the other side decodes
 * those bytes before its handler runs. A message sent the wrong way is refused.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              NetworkDirection direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> protocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction.orElse(null));
        if (byIndex.putIfAbsent(index, message) != null) {
            throw new IllegalArgumentException("Message index " + index + " is already used on " + name);
        }
        byType.put(type, message);
    }

    /** Sends from the local client to the server, as the player the client plays. */
    public <M> void sendToServer(M message) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a local player or a running server, the message is dropped silently; otherwise
        // it is handled at once on the calling thread, not sent over a connection as in Forge.
        if (local == null || server == null) return;
        ServerPlayer sender = server.m_6846_().m_11259_(local.m_20148_());
        if (sender == null) return;
        deliver(encode(message), NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Sends from the server; it arrives when the target is the player the local client plays. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        byte[] bytes = encode(message);
        // Only the local client's own player receives anything; a message for any other player is
        // encoded and then dropped, where Forge sends it to that player's connection.
        if (local != null && local.m_20148_().equals(target.player().m_20148_())) {
            deliver(bytes, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(registered.index());
        registered.encoder().accept(message, buf);
        return buf.readableByteArray();
    }

    private void deliver(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        Predicate<String> accepted = direction == NetworkDirection.PLAY_TO_SERVER
            ? serverAcceptedVersions : clientAcceptedVersions;
        // Checks the version on each delivery and throws, while Forge compares versions once,
        // during the connection handshake.
        if (!accepted.test(protocolVersion.get())) {
            throw new IllegalStateException("Channel " + name + " refuses protocol " + protocolVersion.get());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        Message<?> message = byIndex.get(buf.m_130242_());
        if (message == null || (message.direction() != null && message.direction() != direction)) {
            throw new IllegalStateException("Message not accepted " + direction + " on " + name);
        }
        handle(message, buf, new NetworkEvent.Context(sender));
    }

    private static <M> void handle(Message<M> message, FriendlyByteBuf buf, NetworkEvent.Context context) {
        message.handler().accept(message.decoder().apply(buf), () -> context);
    }
}
