package net.minecraft;

/** Stand-in for Minecraft's ChatFormatting: the chat colours and styles the mod names. */
public enum ChatFormatting {
    DARK_RED, DARK_PURPLE, GOLD, GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, BOLD
}
