package net.minecraft.network.chat;

/** Stand-in for Minecraft's Component: chat text built from literal parts. */
public interface Component {
    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** Empty text, to append to. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** The plain text of this part and every appended part. */
    String getString();
}
