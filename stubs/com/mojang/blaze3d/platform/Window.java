package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's game window: its GUI-scaled size. */
public class Window {
    /**
     * Fixed at construction here; Minecraft's window recomputes it whenever the GUI scale changes.
     */
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiScaledHeight;
    }
}
