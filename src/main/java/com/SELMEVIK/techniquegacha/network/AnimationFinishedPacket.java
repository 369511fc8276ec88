/*
 * Completes a roll on the server once the client reports that its animation is done. handle reads
 * the technique and the optional trait that the roll request stored as pending for the sender. It
 * swaps the player's game stage from the old technique to the new one, applies the result through
 * commands and TechniqueManager, then plays feedback that grows with rarity. The packet has no
 * payload, so encode writes nothing and decode builds an empty instance. On every path past the
 * null-sender check, including the early return when no roll is pending, the finally block clears
 * the player's rolling flag.
 */
package com.SELMEVIK.techniquegacha.network;

import com.SELMEVIK.techniquegacha.GameStagesCompat;
import com.SELMEVIK.techniquegacha.TechniqueManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.network.NetworkEvent;

public class AnimationFinishedPacket {
    public static void encode(AnimationFinishedPacket msg, FriendlyByteBuf buf) { }
    public static AnimationFinishedPacket decode(FriendlyByteBuf buf) { return new AnimationFinishedPacket(); }

    public static void handle(AnimationFinishedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                // Both values come from state set when the roll was requested. A null trait means
                // trait rolling was off for that capsule, which is not the same as a rolled result
                // that has no trait.
                TechniqueManager.TechniqueEntry chosen = TechniqueManager.getPendingRoll(player);
                TechniqueManager.TraitRollResult pendingTrait = TechniqueManager.getPendingTraitRoll(player);
                // This is captured before the null case is replaced below, so the trait command
                // only runs when a trait spin actually happened; otherwise the player's existing
                // trait is left alone.
                boolean traitEnabledThisRoll = pendingTrait != null;
                // With no pending roll (for example a repeated packet) nothing is changed, but the
                // finally block still clears the rolling flag.
                if (chosen == null) return;
                if (pendingTrait == null) {
                    // Substituting none() lets the code below call hasTrait and traitId without
                    // null checks.
                    pendingTrait = TechniqueManager.TraitRollResult.none();
                }

                // This one command source, derived from the player, is reused for every command
                // below, and the player's name string is the target argument in each of them.
                CommandSourceStack safeSource = player
                        .m_20203_()
                        .m_81325_(4);
                String safeName = player.m_7755_().getString();
                String previousTechnique = TechniqueManager.getCurrentTechnique(player);
                // The string "None" marks that there is no current technique; only a real previous
                // technique has a stage to remove before the new one is added.
                if (!"None".equals(previousTechnique)) {
                    GameStagesCompat.removeStage(player, previousTechnique);
                }
                GameStagesCompat.addStage(player, chosen.id());
                // The technique is set first, then innate mastery points are reset to 0, so the
                // new technique starts with no carried-over mastery; TechniqueManager's own record
                // is updated only after both commands.
                player.f_8924_.m_129892_().m_230957_(
                    safeSource,
                    "/cursedfate SetTechnique " + chosen.id() + " " + safeName
                );
                player.f_8924_.m_129892_().m_230957_(
                    safeSource,
                    "/cursedfate SetMastery Points Innate 0 " + safeName
                );
                TechniqueManager.setCurrentTechnique(player, chosen.id());

                if (traitEnabledThisRoll) {
                    // A spin that landed on no trait writes "None", which clears any earlier trait
                    // both through the command and in TechniqueManager.
                    String finalTrait = pendingTrait.hasTrait() ? pendingTrait.traitId() : "None";
                    player.f_8924_.m_129892_().m_230957_(
                        safeSource,
                        "/cursedfate SetTrait " + finalTrait + " " + safeName
                    );
                    TechniqueManager.setCurrentTrait(player, finalTrait);
                    // The extra sound plays only when a trait was actually applied, not for a spin
                    // that landed on no trait.
                    if (pendingTrait.hasTrait()) {
                        player.m_6330_(SoundEvents.f_11887_,
                            player.m_5720_(), 0.85f, 0.95f);
                    }
                }

                // COMMON and RARE only play a sound for the roller. LEGENDARY, SPECIAL and GODLY
                // also send a broadcast message, spawn particles around the roller, and send
                // titles and sounds to each player in the loop.
                switch (chosen.rarity()) {
                    case COMMON -> {
                        player.m_6330_(SoundEvents.f_11871_,
                            player.m_5720_(), 0.8f, 1.0f);
                    }
                    case RARE -> {
                        player.m_6330_(SoundEvents.f_144243_,
                            player.m_5720_(), 0.9f, 0.95f);
                    }
                    case LEGENDARY -> {
                        final Component broadcast = Component
                            .m_237113_(player.m_7755_().getString() + " has awakened " + chosen.id() + "!")
                            .m_130940_(ChatFormatting.GOLD);
                        player.f_8924_.m_6846_().m_240416_(broadcast, false);

                        final Component title = Component.m_237113_("LEGENDARY AWAKENING!")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
                        final Component subtitle = Component.m_237113_(chosen.id())
                            .m_130940_(ChatFormatting.YELLOW);
                        player.m_284548_().m_8767_(ParticleTypes.f_123810_,
                                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                                36, 0.7D, 0.9D, 0.7D, 0.06D);

                        player.f_8924_.m_6846_().m_11314_().forEach(p -> {
                            // The timing values are fade-in, stay and fade-out in ticks: 6 + 50 +
                            // 16 = 72 ticks, about 3.6 seconds at 20 ticks per second. The timing
                            // packet goes before the text so that it applies to this title.
                            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(6, 50, 16));
                            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
                            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
                            p.m_6330_(SoundEvents.f_11894_,
                                    p.m_5720_(), 0.75f, 1.08f);
                            p.m_6330_(SoundEvents.f_12275_,
                                    p.m_5720_(), 0.7f, 1.2f);
                        });
                    }
                    case SPECIAL -> {
                        final Component broadcast = Component
                            .m_237113_(player.m_7755_().getString() + " awakened " + chosen.id() + "!")
                            .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
                        player.f_8924_.m_6846_().m_240416_(broadcast, false);

                        final Component title = Component.m_237113_("SPECIAL AWAKENING!")
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
                        final Component subtitle = Component
                            .m_237113_(player.m_7755_().getString() + " awakened " + chosen.id())
                            .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
                        ServerLevel world = player.m_284548_();
                        world.m_8767_(ParticleTypes.f_123771_,
                                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                                70, 0.9D, 1.1D, 0.9D, 0.08D);
                        world.m_8767_(ParticleTypes.f_123810_,
                                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                                42, 0.7D, 1.0D, 0.7D, 0.05D);

                        player.f_8924_.m_6846_().m_11314_().forEach(p -> {
                            // This title shows longer than LEGENDARY: 10 + 70 + 20 = 100 ticks,
                            // five seconds.
                            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
                            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
                            p.m_6330_(SoundEvents.f_11736_,
                                    p.m_5720_(), 0.75f, 0.72f);
                            // One sound plays at once and the rest follow 6, 11, 16 and 22 ticks
                            // later. Each is tied to the listener's UUID rather than the player
                            // object, so it can be looked up again when it fires.
                            scheduleSound(player.f_8924_, p.m_20148_(), 6,
                                    SoundEvents.f_12376_,
                                    0.65f, 1.15f);
                            scheduleSound(player.f_8924_, p.m_20148_(), 11,
                                    SoundEvents.f_12049_,
                                    0.85f, 0.95f);
                            scheduleSound(player.f_8924_, p.m_20148_(), 16,
                                    SoundEvents.f_12513_,
                                    0.72f, 1.2f);
                            scheduleSound(player.f_8924_, p.m_20148_(), 22,
                                    SoundEvents.f_144243_,
                                    0.55f, 1.65f);
                        });
                    }
                    case GODLY -> {
                        final Component broadcast = Component
                            .m_237113_(player.m_7755_().getString() + " triggered a GODLY AWAKENING: " + chosen.id() + "!")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
                        player.f_8924_.m_6846_().m_240416_(broadcast, false);

                        final Component title = Component.m_237113_("GODLY AWAKENING!")
                            .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD);
                        final Component subtitle = Component
                            .m_237113_(player.m_7755_().getString() + " awakened " + chosen.id())
                            .m_130940_(ChatFormatting.GOLD);
                        ServerLevel world = player.m_284548_();
                        world.m_8767_(ParticleTypes.f_123747_,
                                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                                1, 0.0D, 0.0D, 0.0D, 0.00D);
                        world.m_8767_(ParticleTypes.f_123767_,
                                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                                100, 1.1D, 1.3D, 1.1D, 0.12D);
                        world.m_8767_(ParticleTypes.f_123810_,
                                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                                64, 0.9D, 1.2D, 0.9D, 0.07D);

                        player.f_8924_.m_6846_().m_11314_().forEach(p -> {
                            // 6 + 90 + 24 = 120 ticks, six seconds, the longest title of the three
                            // tiers.
                            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(6, 90, 24));
                            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
                            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
                            p.m_6330_(SoundEvents.f_11894_,
                                    p.m_5720_(), 0.88f, 0.72f);
                            p.m_6330_(SoundEvents.f_11860_,
                                    p.m_5720_(), 0.9f, 0.68f);
                            p.m_6330_(SoundEvents.f_12513_,
                                    p.m_5720_(), 0.78f, 0.74f);
                        });
                    }
                }
                // This is reached only when everything above succeeded; an exception skips it but
                // still runs the finally block.
                TechniqueManager.refreshPlayerTechniqueReport(player.f_8924_);
            } finally {
                // The flag is cleared here rather than before each return, so a failed or empty
                // handling cannot leave the player stuck, since RequestRollPacket refuses to start
                // a roll while this flag is set.
                TechniqueManager.setRolling(player, false);
            }
        });
        // The packet is marked handled right away, while the queued work runs later on the server
        // thread.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Queues a TickTask due delayTicks after the value of server.m_129921_(); for example, 1000
     * with a delay of 11 makes it due at 1011.
     */
    private static void scheduleSound(MinecraftServer server, UUID listenerId, int delayTicks,
                                      SoundEvent sound, float volume, float pitch) {
        server.m_6937_(new TickTask(server.m_129921_() + delayTicks, () -> {
            // The listener is fetched again by UUID when the task runs because they may have
            // disconnected in the meantime; a null result skips the sound.
            ServerPlayer listener = server.m_6846_().m_11259_(listenerId);
            if (listener != null) {
                listener.m_6330_(sound, listener.m_5720_(), volume, pitch);
            }
        }));
    }
}
