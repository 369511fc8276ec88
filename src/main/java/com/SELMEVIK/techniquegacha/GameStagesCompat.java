package com.SELMEVIK.techniquegacha;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * GameStages is optional, so its GameStageHelper is reached by reflection. When the mod is
 * absent, no player has a stage and adding or removing one does nothing.
 */
public final class GameStagesCompat {
    private static final String GAME_STAGE_HELPER = "net.darkhax.gamestages.GameStageHelper";

    private GameStagesCompat() {
    }

    public static boolean playerHasStage(ServerPlayer player, String stage) {
        // Boolean.TRUE.equals turns the null from a failed call into false.
        return Boolean.TRUE.equals(invoke("hasStage", new Class<?>[] { Player.class, String.class }, player, stage));
    }

    public static void addStage(ServerPlayer player, String stage) {
        // The helper's addStage takes a String array, so the single stage is wrapped in one.
        invoke("addStage", new Class<?>[] { ServerPlayer.class, String[].class }, player, new String[] { stage });
    }

    public static void removeStage(ServerPlayer player, String stage) {
        invoke("removeStage", new Class<?>[] { ServerPlayer.class, String[].class }, player, new String[] { stage });
    }

    private static Object invoke(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        try {
            // The class and method are looked up on every call; a missing mod or a changed
            // signature lands in the catch, which returns null.
            Method method = Class.forName(GAME_STAGE_HELPER).getMethod(methodName, parameterTypes);
            return method.invoke(null, arguments);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
