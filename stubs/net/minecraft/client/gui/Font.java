package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/** Stand-in for Minecraft's Font: a small AWT monospaced font, measured as GuiGraphics draws it. */
public class Font {
    /**
     * Widths come from AWT, not from Minecraft's glyph widths.
     */
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);

    /** width: the pixel width of the text. */
    public int m_92895_(String text) {
        return metrics.stringWidth(text);
    }
}
