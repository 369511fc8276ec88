package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

/** Stand-in for Forge's ModConfig: one mod's config spec, its file and the data loaded from it. */
public class ModConfig {
    /** Stand-in for ModConfig.Type: a SERVER config lives in the world's serverconfig folder. */
    public enum Type {
        /**
         * Forge also has COMMON and CLIENT; this stub has only SERVER.
         */
        SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private Path fullPath;
    private CommentedConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase() + ".toml";
    }

    public Path getFullPath() {
        return fullPath;
    }

    public CommentedConfig getConfigData() {
        return configData;
    }

    /** Makes the loaded data this config's, and the spec's values read from it. */
    void setConfigData(Path fullPath, CommentedConfig configData) {
        this.fullPath = fullPath;
        this.configData = configData;
        spec.acceptConfig(configData);
        spec.afterReload();
    }
}
