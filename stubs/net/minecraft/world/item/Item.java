package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Item: what right-clicking it does, its name and its glint. */
public class Item {
    /** Stand-in for Item.Properties; the mod uses the defaults. */
    public static class Properties {
    }

    public Item(Properties properties) {
    }

    /** use: by default the click passes and nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(false, false, player.m_21120_(hand));
    }

    /** getName */
    public Component m_7626_(ItemStack stack) {
        // Class name here; Minecraft uses the translation key.
        return Component.m_237113_(getClass().getSimpleName());
    }

    /** isFoil: whether the stack glints. */
    public boolean m_5812_(ItemStack stack) {
        return false;
    }
}
