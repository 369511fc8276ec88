package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for Minecraft's client: the one local client, its player, window and font. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player: null while the client plays no one. */
    public LocalPlayer f_91074_;
    /** font */
    public final Font f_91062_ = new Font();
    /**
     * Fixed at 854 by 480, unlike the real window, which follows the screen and GUI scale.
     */
    private final Window window = new Window(854, 480);

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }
}
