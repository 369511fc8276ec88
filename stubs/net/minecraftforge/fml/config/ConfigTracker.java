package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Stand-in for Forge's ConfigTracker: every registered config, loaded when a server starts. */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final Map<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            configSets.put(type, new LinkedHashSet<>());
        }
    }

    public Map<ModConfig.Type, Set<ModConfig>> configSets() {
        return configSets;
    }

    public void trackConfig(ModConfig config) {
        configSets.get(config.getType()).add(config);
    }

    /**
     * Reads each config of the type from its TOML file in the folder. A missing file is written
     * with the defaults and comments; a file the spec finds incorrect is corrected and saved.
     * Each loaded config is then posted as ModConfigEvent.Loading on the mod bus.
     */
    public void loadConfigs(ModConfig.Type type, Path configDir) throws IOException {
        Files.createDirectories(configDir);
        for (ModConfig config : configSets.get(type)) {
            Path path = configDir.resolve(config.getFileName());
            // This stub does not watch the file; Forge reloads it on change and posts
            // ModConfigEvent.Reloading.
            CommentedFileConfig data = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE)
                .build();
            data.load();
            if (!config.getSpec().isCorrect(data)) {
                config.getSpec().correct(data);
                data.save();
            }
            config.setConfigData(path, data);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }
}
