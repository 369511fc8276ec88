/*
 * Defines a capsule item bound to one CapsuleType, which supplies its bold, coloured name. Using
 * the item sends a RequestRollPacket over GachaNetwork's channel when the level's f_46443_ flag is
 * true, and the glint check answers true for every stack.
 */
package com.SELMEVIK.techniquegacha;

import com.SELMEVIK.techniquegacha.network.RequestRollPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Capsula tecnica: al click destro il client chiede al server di eseguire l'estrazione.
 */
public class TechniqueCapsuleItem extends Item {

    /**
     * Fixed at construction; it supplies the name text and colour.
     */
    private final CapsuleType capsuleType;

    public TechniqueCapsuleItem(Properties properties, CapsuleType capsuleType) {
        super(properties);
        this.capsuleType = capsuleType;
    }

    public CapsuleType getCapsuleType() {
        return capsuleType;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The stack in the used hand, handed back unchanged inside the result holder.
        ItemStack stack = player.m_21120_(hand);

        if (level.f_46443_) {
            // Lato client: invia la richiesta di estrazione al server
            GachaNetwork.CHANNEL.sendToServer(new RequestRollPacket(hand));
        }

        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name ignores the stack and comes from capsuleType, so every stack of this item shows
        // the same name.
        return Component
                .m_237113_(capsuleType.getDisplayName())
                .m_130944_(capsuleType.getNameColor(), ChatFormatting.BOLD);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true; // sempre luccicante
    }
}
