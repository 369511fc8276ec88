package net.darkhax.gamestages;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the GameStages mod's GameStageHelper: the stages each player holds. */
public final class GameStageHelper {
    /**
     * One static map, never saved or cleared, where GameStages saves each player's stages and
     * syncs them to clients.
     */
    private static final Map<UUID, Set<String>> STAGES = new HashMap<>();

    private GameStageHelper() {
    }

    public static boolean hasStage(Player player, String stage) {
        return STAGES.getOrDefault(player.m_20148_(), Set.of()).contains(stage);
    }

    public static void addStage(ServerPlayer player, String... stages) {
        Collections.addAll(STAGES.computeIfAbsent(player.m_20148_(), id -> new HashSet<>()), stages);
    }

    public static void removeStage(ServerPlayer player, String... stages) {
        STAGES.getOrDefault(player.m_20148_(), new HashSet<>()).removeAll(Arrays.asList(stages));
    }
}
