/*
 * Re-reads the server config file from disk whenever the server's resource reload fires. It first
 * locates the file among Forge's tracked SERVER configs and checks it against
 * TechniqueGachaConfig.SERVER_SPEC. Only if the file is correct are its contents pushed into the
 * spec, after which TechniqueManager.loadFromConfig rebuilds the pools. Success reports the
 * technique count; any failure from either stage is reported line by line through notifyAdmins.
 */
package com.SELMEVIK.techniquegacha;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Allows server data reloads to pick up manual TOML edits without a restart.
 * On reload the server config file is re-read and validated against the spec;
 * valid contents are applied, otherwise the problems are reported to admins.
 */
public final class TechniqueGachaConfigReloader implements ResourceManagerReloadListener {
    /**
     * Does nothing when no server is running, because every message below needs a MinecraftServer
     * to deliver it.
     */
    @Override
    public void m_6213_(ResourceManager resourceManager) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // File errors short-circuit this step: TechniqueManager is never called, so its existing
        // pools remain in use.
        List<String> errors = reloadFromDisk();
        TechniqueManager.ConfigLoadResult result;
        if (errors.isEmpty()) {
            result = TechniqueManager.loadFromConfig();
            // From here on, the manager's errors replace the empty file-error list, so a manager
            // failure falls through to the shared failure report below.
            errors = result.errors();
            if (result.successful()) {
                notifyAdmins(server, Component.m_237113_(
                    "[TechniqueGacha] Config reloaded: " + result.techniqueCount() + " techniques available."
                ).m_130940_(ChatFormatting.GREEN));
                // Refreshes the player report only after a successful load.
                TechniqueManager.refreshPlayerTechniqueReport(server);
                return;
            }
        }

        notifyAdmins(server, Component.m_237113_(
            "[TechniqueGacha] Config reload failed; the previous technique pools are still active."
        ).m_130940_(ChatFormatting.RED));
        for (String error : errors) {
            notifyAdmins(server, Component.m_237113_(" - " + error).m_130940_(ChatFormatting.RED));
        }
    }

    private static List<String> reloadFromDisk() {
        List<String> errors = new ArrayList<>();
        // Takes the first SERVER config registered under the mod id. That config's path is the
        // file Forge loaded for the current world.
        ModConfig modConfig = ConfigTracker.INSTANCE.configSets().get(ModConfig.Type.SERVER).stream()
            .filter(config -> "techniquegacha".equals(config.getModId()))
            .findFirst()
            .orElse(null);
        if (modConfig == null || modConfig.getFullPath() == null) {
            return List.of("Could not locate the TechniqueGacha server config file.");
        }

        Path path = modConfig.getFullPath();
        try (CommentedFileConfig fileConfig = CommentedFileConfig.builder(path)
            .sync()
            .preserveInsertionOrder()
            .build()) {
            fileConfig.load();

            if (!TechniqueGachaConfig.SERVER_SPEC.isCorrect(fileConfig)) {
                // Correction runs on a copy, so neither the file on disk nor fileConfig is
                // rewritten. The callback records at most 12 issues, each as path, action, found
                // value and expected/default value.
                CommentedConfig correctedCopy = CommentedConfig.copy(fileConfig);
                TechniqueGachaConfig.SERVER_SPEC.correct(correctedCopy,
                    (action, configPath, incorrectValue, correctedValue) -> {
                        if (errors.size() < 12) {
                            errors.add(String.join(".", configPath) + ": " + action
                                + " (found " + incorrectValue + ", expected/default " + correctedValue + ")");
                        }
                    });
                // Correction can finish without reporting anything, so this generic line ensures
                // the caller still sees a non-empty list and treats the file as bad.
                if (errors.isEmpty()) {
                    errors.add("Invalid or misspelled setting in " + path.getFileName());
                }
                return errors;
            }

            // The snapshot is taken after validation, so only contents that passed isCorrect ever
            // reach the spec.
            CommentedConfig snapshot = CommentedConfig.copy(fileConfig);
            CommentedConfig watchedConfig = modConfig.getConfigData();
            if (watchedConfig != null) {
                // Update the config instance Forge already tracks instead of replacing it.
                watchedConfig.putAll(snapshot);
                TechniqueGachaConfig.SERVER_SPEC.acceptConfig(watchedConfig);
            } else {
                TechniqueGachaConfig.SERVER_SPEC.acceptConfig(snapshot);
            }
            // Called after acceptConfig so that reads through the spec's handles see the newly
            // accepted data, not values from the previous file.
            TechniqueGachaConfig.SERVER_SPEC.afterReload();
        } catch (Exception exception) {
            // Walks to the innermost cause for the message. If that cause has no message or only a
            // blank one, its simple class name is used instead.
            Throwable cause = exception;
            while (cause.getCause() != null) cause = cause.getCause();
            String message = cause.getMessage();
            errors.add(path.getFileName() + ": " + (message == null || message.isBlank()
                ? cause.getClass().getSimpleName()
                : message));
        }
        return errors;
    }

    /**
     * Sends the message once to the server itself, then to each player in the server's player list
     * whose profile passes the player-list check.
     */
    private static void notifyAdmins(MinecraftServer server, Component message) {
        server.m_213846_(message);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (server.m_6846_().m_11303_(player.m_36316_())) {
                player.m_213846_(message);
            }
        }
    }
}
