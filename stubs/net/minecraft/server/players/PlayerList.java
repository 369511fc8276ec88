package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft's PlayerList: the online players, the operators, and each player's
 * playerdata/&lt;uuid&gt;.dat and stats/&lt;uuid&gt;.json, read when the player joins and written when
 * the player is saved.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(player -> player.m_20148_().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.m_36316_().getName().equalsIgnoreCase(name))
            .findFirst().orElse(null);
    }

    /** broadcastSystemMessage: to the console and every online player. */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        // The overlay flag is ignored, so every player gets a chat line. Minecraft would show an
        // overlay message above the hotbar instead.
        players.forEach(player -> player.m_213846_(message));
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return operators.contains(profile.getId());
    }

    public void op(GameProfile profile) {
        // This only records the id in memory. Minecraft's op also writes ops.json and resends the
        // player's permission level.
        operators.add(profile.getId());
    }

    /** Reads the player's saved data, if any, and adds the player to the online list. */
    public void placeNewPlayer(ServerPlayer player) throws IOException {
        Path file = playerFile(player);
        if (Files.isRegularFile(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                player.load(NbtIo.m_128939_(input));
            }
        }
        Path stats = statsFile(player);
        if (Files.isRegularFile(stats)) {
            player.m_8951_().load(stats);
        }
        players.add(player);
    }

    public void save(ServerPlayer player) throws IOException {
        Path file = playerFile(player);
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) {
            NbtIo.m_128947_(player.m_20240_(new CompoundTag()), output);
        }
        player.m_8951_().save(statsFile(player));
    }

    public void remove(ServerPlayer player) throws IOException {
        save(player);
        players.remove(player);
    }

    private Path playerFile(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
    }

    private Path statsFile(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78175_).resolve(player.m_20148_() + ".json");
    }
}
