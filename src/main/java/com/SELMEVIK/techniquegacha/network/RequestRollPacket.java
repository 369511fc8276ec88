/*
 * The server-side start of a capsule roll. The client names the hand, and handle checks the held
 * capsule, the rolling flag, the capsule's required game stage and whether any technique has a
 * nonzero chance. It then picks the technique and the optional trait up front. These results are
 * stored as pending in TechniqueManager, one capsule is consumed, and a StartAnimationPacket with
 * the result, pity, trait and odds data is sent back to the same player. AnimationFinishedPacket
 * later applies the pending result and clears the rolling flag set here.
 */
package com.SELMEVIK.techniquegacha.network;

import com.SELMEVIK.techniquegacha.CapsuleType;
import com.SELMEVIK.techniquegacha.GachaNetwork;
import com.SELMEVIK.techniquegacha.GameStagesCompat;
import com.SELMEVIK.techniquegacha.TechniqueCapsuleItem;
import com.SELMEVIK.techniquegacha.TechniqueGachaConfig;
import com.SELMEVIK.techniquegacha.TechniqueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class RequestRollPacket {
    /**
     * Only the hand holding the capsule travels over the wire; the server reads the item stack
     * itself.
     */
    private final InteractionHand hand;

    public RequestRollPacket(InteractionHand hand) { this.hand = hand; }

    /**
     * The hand is sent as a single boolean, true for the off hand; decode maps false back to the
     * main hand.
     */
    public static void encode(RequestRollPacket msg, FriendlyByteBuf buf) { buf.writeBoolean(msg.hand == InteractionHand.OFF_HAND); }
    public static RequestRollPacket decode(FriendlyByteBuf buf) {
        boolean offHand = buf.readBoolean();
        return new RequestRollPacket(offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    public static void handle(RequestRollPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ItemStack stack = player.m_21120_(msg.hand);
            Item item = stack.m_41720_();
            // Any other held item makes the packet do nothing.
            if (item instanceof TechniqueCapsuleItem capsuleItem) {
                // Don't start a new roll if one is already playing
                if (TechniqueManager.isRolling(player)) return;

                CapsuleType type = capsuleItem.getCapsuleType();
                // AWAKENING capsules need no stage (null); SORCERER and CURSE need the stage with
                // the matching lowercase name.
                String requiredStage = getRequiredStage(type);
                if (requiredStage != null && !GameStagesCompat.playerHasStage(player, requiredStage)) {
                    player.m_213846_(
                        Component.m_237113_("You need the '" + requiredStage + "' gamestage to use this capsule.")
                            .m_130940_(ChatFormatting.RED)
                    );
                    return;
                }

                // This and the current technique are captured before rollEntryForPlayer runs, so
                // they reflect the state the roll started from.
                Optional<TechniqueManager.Rarity> activePityGuarantee = TechniqueManager.getActivePityGuarantee(player, type);
                String currentTechnique = TechniqueManager.getCurrentTechnique(player);
                var eligibleForRoll = TechniqueManager.getRollPreviewForPlayer(player, type);
                // If every entry has a 0% chance, there is nothing to roll. The player is told so
                // before any state changes or any capsule is used.
                boolean anyEligible = eligibleForRoll.stream().anyMatch(entry -> entry.chancePercent() > 0.0D);
                if (!anyEligible) {
                    player.m_213846_(
                        Component.m_237113_("No techniques are currently available to roll.")
                            .m_130940_(ChatFormatting.RED)
                    );
                    return;
                }

                // The flag is set before rolling, so any further request is rejected by the
                // isRolling check above until AnimationFinishedPacket clears it.
                TechniqueManager.setRolling(player, true);
                TechniqueManager.TechniqueEntry selected = TechniqueManager.rollEntryForPlayer(player, type);

                // Each pity row is marked guaranteed only when its rarity matches the active
                // guarantee, if there is one.
                List<StartAnimationPacket.PityData> pityData = TechniqueManager.getPityStatuses(player, type).stream()
                        .map(p -> new StartAnimationPacket.PityData(
                            p.rarity().name(), p.count(), p.threshold(), p.enabled(),
                            activePityGuarantee.isPresent() && activePityGuarantee.get() == p.rarity()
                        )).toList();

                boolean traitSpinEnabled = TechniqueManager.isTraitRollEnabled(type);
                // With trait rolling off, none() still gives values for the packet fields, while
                // null is stored as pending so the finish handler leaves the trait untouched.
                TechniqueManager.TraitRollResult selectedTrait = traitSpinEnabled
                    ? TechniqueManager.rollTraitForPlayer(player, type)
                    : TechniqueManager.TraitRollResult.none();
                List<StartAnimationPacket.TraitOptionData> traitOptions = buildTraitOptions(type);

                TechniqueManager.setPendingRoll(player, selected);
                TechniqueManager.setPendingTraitRoll(player, traitSpinEnabled ? selectedTrait : null);

                // The capsule is consumed only after every check has passed and the result is
                // stored.
                stack.m_41774_(1);
                GachaNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new StartAnimationPacket(
                        selected.id(),
                        selected.rarity().name(),
                        currentTechnique,
                        pityData,
                        traitSpinEnabled,
                        selectedTrait.traitId(),
                        selectedTrait.hasTrait(),
                        traitOptions,
                        eligibleForRoll.stream()
                            .map(optionEntry -> new StartAnimationPacket.RollOptionData(
                                optionEntry.id(), optionEntry.rarity().name(),
                                optionEntry.chancePercent(), optionEntry.currentOwners(), optionEntry.maxOwners()
                            ))
                            .toList()
                    )
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static String getRequiredStage(CapsuleType type) {
        return switch (type) {
            case SORCERER -> "sorcerer";
            case CURSE -> "curse";
            case AWAKENING -> null;
        };
    }

    /**
     * Builds the trait odds sent to the client. Trait names are trimmed, blanks dropped and
     * duplicates removed. The apply chance is clamped to 0–100 and split evenly across the traits,
     * and the rest goes to NO TRAIT. Example: 3 traits at 60% give NO TRAIT 40% and 20% each; 150%
     * clamps to 100 with no NO TRAIT row; an empty pool gives only NO TRAIT at 100%.
     */
    private static List<StartAnimationPacket.TraitOptionData> buildTraitOptions(CapsuleType type) {
        List<String> configuredTraits = TechniqueGachaConfig.getTraitPool(type).stream()
                .map(String::trim)
                .filter(trait -> !trait.isEmpty())
                .distinct()
                .toList();
        double applyChance = Math.max(0.0D, Math.min(100.0D, TechniqueGachaConfig.getTraitApplyChancePercent(type)));
        List<StartAnimationPacket.TraitOptionData> options = new ArrayList<>();
        double noTraitChance = configuredTraits.isEmpty() ? 100.0D : 100.0D - applyChance;
        if (noTraitChance > 0.0D) {
            options.add(new StartAnimationPacket.TraitOptionData("NO TRAIT", noTraitChance));
        }
        if (!configuredTraits.isEmpty() && applyChance > 0.0D) {
            double perTraitChance = applyChance / configuredTraits.size();
            for (String trait : configuredTraits) {
                options.add(new StartAnimationPacket.TraitOptionData(trait, perTraitChance));
            }
        }
        return List.copyOf(options);
    }
}
