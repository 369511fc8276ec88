/*
 * Carries a roll's outcome from server to client and starts the overlay animation there. The
 * fields hold the chosen technique and rarity, the player's previous technique, pity rows, the
 * trait spin result and the odds lists; the three records are the wire forms of those rows. encode
 * and decode must write and read the same fields in the same order, with each list preceded by its
 * size. handle turns rarity names back into enums, builds the display records and passes
 * everything to GachaOverlay.startAnimation from the enqueued work.
 */
package com.SELMEVIK.techniquegacha.network;

import com.SELMEVIK.techniquegacha.GachaOverlay;
import com.SELMEVIK.techniquegacha.TechniqueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class StartAnimationPacket {
    private final String id;
    /**
     * Rarities travel as enum names, and the client maps them back with valueOf, so an unknown
     * name makes the handler throw IllegalArgumentException.
     */
    private final String rarity;
    private final String currentTechnique;
    private final List<PityData> pityData;
    private final boolean traitSpinEnabled;
    /**
     * Sent alongside traitApplied, which records separately whether a trait was actually applied.
     */
    private final String traitResult;
    private final boolean traitApplied;
    private final List<TraitOptionData> traitOptions;
    private final List<RollOptionData> rollOptions;

    public record RollOptionData(String id, String rarity, double chancePercent, int currentOwners, int maxOwners) {
    }

    public record PityData(String rarity, int count, int threshold, boolean enabled, boolean guaranteed) {
    }

    public record TraitOptionData(String id, double chancePercent) {
    }

    public StartAnimationPacket(String id, String rarity, String currentTechnique, List<PityData> pityData,
                                boolean traitSpinEnabled, String traitResult, boolean traitApplied,
                                List<TraitOptionData> traitOptions, List<RollOptionData> rollOptions) {
        this.id = id;
        this.rarity = rarity;
        this.currentTechnique = currentTechnique;
        this.pityData = pityData;
        this.traitSpinEnabled = traitSpinEnabled;
        this.traitResult = traitResult;
        this.traitApplied = traitApplied;
        this.traitOptions = traitOptions;
        this.rollOptions = rollOptions;
    }

    public static void encode(StartAnimationPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.id);
        buf.m_130070_(msg.rarity);
        buf.m_130070_(msg.currentTechnique);
        // Each list is written as its count followed by its rows, field by field in record order.
        buf.m_130130_(msg.pityData.size());
        for (PityData data : msg.pityData) {
            buf.m_130070_(data.rarity());
            buf.m_130130_(data.count());
            buf.m_130130_(data.threshold());
            buf.writeBoolean(data.enabled());
            buf.writeBoolean(data.guaranteed());
        }
        buf.writeBoolean(msg.traitSpinEnabled);
        buf.m_130070_(msg.traitResult);
        buf.writeBoolean(msg.traitApplied);
        buf.m_130130_(msg.traitOptions.size());
        for (TraitOptionData option : msg.traitOptions) {
            buf.m_130070_(option.id());
            buf.writeDouble(option.chancePercent());
        }
        buf.m_130130_(msg.rollOptions.size());
        for (RollOptionData option : msg.rollOptions) {
            buf.m_130070_(option.id());
            buf.m_130070_(option.rarity());
            buf.writeDouble(option.chancePercent());
            buf.m_130130_(option.currentOwners());
            buf.m_130130_(option.maxOwners());
        }
    }

    public static StartAnimationPacket decode(FriendlyByteBuf buf) {
        String id = buf.m_130277_();
        String rarity = buf.m_130277_();
        String currentTechnique = buf.m_130277_();
        int pityCount = buf.m_130242_();
        List<PityData> pityData = new ArrayList<>(pityCount);
        for (int i = 0; i < pityCount; i++) {
            // Java evaluates constructor arguments left to right, so reading inside the call
            // follows the same field order that encode wrote.
            pityData.add(new PityData(buf.m_130277_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean()));
        }
        boolean traitSpinEnabled = buf.readBoolean();
        String traitResult = buf.m_130277_();
        boolean traitApplied = buf.readBoolean();
        int traitOptionCount = buf.m_130242_();
        List<TraitOptionData> traitOptions = new ArrayList<>(traitOptionCount);
        for (int i = 0; i < traitOptionCount; i++) {
            traitOptions.add(new TraitOptionData(buf.m_130277_(), buf.readDouble()));
        }
        int optionCount = buf.m_130242_();
        List<RollOptionData> rollOptions = new ArrayList<>(optionCount);
        for (int i = 0; i < optionCount; i++) {
            // The same left-to-right reading applies here: id before rarity, then chance, current
            // owners and max owners, as encode wrote them.
            rollOptions.add(new RollOptionData(buf.m_130277_(), buf.m_130277_(), buf.readDouble(), buf.m_130242_(), buf.m_130242_()));
        }
        return new StartAnimationPacket(id, rarity, currentTechnique, pityData, traitSpinEnabled, traitResult, traitApplied, traitOptions, rollOptions);
    }

    public static void handle(StartAnimationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            TechniqueManager.Rarity rarityEnum = TechniqueManager.Rarity.valueOf(msg.rarity);
            // Only the id and rarity come from the packet; the other two arguments are constants,
            // not values sent over the wire.
            TechniqueManager.TechniqueEntry entry = new TechniqueManager.TechniqueEntry(msg.id, 1, rarityEnum, 0);
            List<GachaOverlay.RollOptionDisplay> rollOptions = msg.rollOptions.stream()
                .map(option -> new GachaOverlay.RollOptionDisplay(
                    option.id(),
                    TechniqueManager.Rarity.valueOf(option.rarity()),
                    option.chancePercent(),
                    option.currentOwners(),
                    option.maxOwners()
                ))
                .toList();
            List<GachaOverlay.PityDisplay> pityDisplay = msg.pityData.stream()
                .map(p -> new GachaOverlay.PityDisplay(
                    TechniqueManager.Rarity.valueOf(p.rarity()),
                    p.count(),
                    p.threshold(),
                    p.enabled(),
                    p.guaranteed()
                ))
                .toList();
            List<GachaOverlay.TraitOptionDisplay> traitOptions = msg.traitOptions.stream()
                .map(opt -> new GachaOverlay.TraitOptionDisplay(opt.id(), opt.chancePercent()))
                .toList();
            GachaOverlay.startAnimation(entry, msg.currentTechnique, pityDisplay, msg.traitSpinEnabled,
                msg.traitResult, msg.traitApplied,
                traitOptions, rollOptions);
        });
        // The packet is marked handled at once; the overlay starts when the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
