package net.minecraft.world;

/** Stand-in for Minecraft's InteractionResultHolder: the result of using an item, with the stack. */
public record InteractionResultHolder<T>(boolean success, boolean swingHand, T object) {
    /** sidedSuccess: a success that swings the hand on the client only. */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return new InteractionResultHolder<>(true, clientSide, object);
    }
}
