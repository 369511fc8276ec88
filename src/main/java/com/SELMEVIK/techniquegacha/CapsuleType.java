package com.SELMEVIK.techniquegacha;

import net.minecraft.ChatFormatting;

/**
 * The three capsules. The display name is the item name and the config table name; the config
 * key ends the pity tag names.
 */
public enum CapsuleType {
    /**
     * The config key also forms the item id and the pity tag names, so renaming it detaches saved
     * items and pity counts.
     */
    SORCERER("Sorcerer Capsule", ChatFormatting.AQUA, "sorcerer"),
    CURSE("Curse Capsule", ChatFormatting.DARK_RED, "curse"),
    AWAKENING("Awakening Capsule", ChatFormatting.GOLD, "awakening");

    private final String displayName;
    private final ChatFormatting nameColor;
    private final String configKey;

    CapsuleType(String displayName, ChatFormatting nameColor, String configKey) {
        this.displayName = displayName;
        this.nameColor = nameColor;
        this.configKey = configKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatFormatting getNameColor() {
        return nameColor;
    }

    public String getConfigKey() {
        return configKey;
    }
}
