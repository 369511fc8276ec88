/*
 * Runs a client-side spinning-reel overlay for a gacha roll. startAnimation loads the display data
 * and fills a reel of cosmetic slots, plus an optional trait reel. It puts the real winner near
 * the end of the reel and computes the scroll offset that brings it to the screen centre. Each
 * client tick eases scrollX toward that target, plays cues and counts the timer down; at zero it
 * clears active and sends AnimationFinishedPacket to the server. While active, the render handler
 * interpolates the scroll by partial tick and draws the panels, slots, marker, info text, roll
 * list and rarity effects, all from shared static state.
 */
package com.SELMEVIK.techniquegacha;

import com.SELMEVIK.techniquegacha.network.AnimationFinishedPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "techniquegacha", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class GachaOverlay {
    /**
     * Used both as a reel slot and as a row of the possible-rolls list; chancePercent is a
     * percentage (12.5 prints as 12.50%), and a maxOwners of zero or less shows "--" instead of an
     * owner count.
     */
    public record RollOptionDisplay(String id, TechniqueManager.Rarity rarity, double chancePercent, int currentOwners, int maxOwners) {
    }

    /**
     * One pity row, printed as "RARITY Pity: count/threshold" or "DISABLED"; the rows are shown in
     * descending rarity ordinal.
     */
    public record PityDisplay(TechniqueManager.Rarity rarity, int count, int threshold, boolean enabled, boolean guaranteed) {
    }

    /**
     * chancePercent acts as a relative weight in selectCosmeticTrait, with negative values counted
     * as zero.
     */
    public record TraitOptionDisplay(String id, double chancePercent) {
    }

    /**
     * Set by startAnimation and cleared by the tick that takes timer to zero; while true, render
     * draws and further startAnimation calls are dropped, not queued.
     */
    private static boolean active = false;
    private static final int DEFAULT_SPIN_TIME = 120;
    /**
     * Total ticks of the current spin; progress is derived as 1 - timer / animationDuration, so
     * timer must start equal to it.
     */
    private static int animationDuration = DEFAULT_SPIN_TIME;
    private static int timer = 0;

    private static TechniqueManager.TechniqueEntry finalEntry;
    /**
     * Current reel offset in pixels, recomputed each tick from targetScroll and the eased
     * progress.
     */
    private static float scrollX = 0;
    /**
     * Value of scrollX before the latest tick, kept so render can blend between the two ticks.
     */
    private static float previousScrollX = 0;
    private static float targetScroll = 0;
    private static final List<RollOptionDisplay> reel = new ArrayList<>();
    private static final List<String> traitReel = new ArrayList<>();
    /**
     * Index of the planted winner in both reels; -1 before the first spin.
     */
    private static int winningReelIndex = -1;

    private static final int SLOT_WIDTH = 170;
    private static final int SLOT_HEIGHT = 92;
    private static final int TRAIT_SLOT_HEIGHT = 36;
    private static final int TRAIT_PANEL_HEIGHT = 52;
    private static final int PANEL_PADDING = 14;
    /**
     * 92 + 2 * 14 = 120 pixels tall.
     */
    private static final int PANEL_HEIGHT = SLOT_HEIGHT + (PANEL_PADDING * 2);
    /**
     * Slot tick sounds stop once timer falls to 24 or below, leaving the final stretch quiet.
     */
    private static final int SPIN_SOUND_CUTOFF_TICKS = 24;
    private static final int ROLL_PANEL_WIDTH = 238;
    private static final int ROLL_PANEL_MARGIN = 8;
    private static final int ROLL_HEADER_HEIGHT = 12;
    private static final int ROLL_ROW_HEIGHT = 10;

    private static String currentTechniqueDisplay = "None";
    private static final List<PityDisplay> pityDisplays = new ArrayList<>();
    private static boolean traitSpinEnabledDisplay = true;
    private static String traitResultDisplay = "None";
    private static boolean traitAppliedDisplay = false;
    private static final List<RollOptionDisplay> rollOptionsDisplay = new ArrayList<>();
    /**
     * Sentinel lower than any real slot index, so the first tick of a spin (slot 0) always counts
     * as a new slot and plays a tick.
     */
    private static int lastSlotTickIndex = Integer.MIN_VALUE;
    /**
     * Highest atmosphere cue already played this spin (0 to 3); it only rises, so each cue fires
     * at most once per spin.
     */
    private static int spinCueStage = 0;

    public static void startAnimation(
            TechniqueManager.TechniqueEntry entry,
            String currentTechnique,
            List<PityDisplay> pities,
            boolean traitSpinEnabled,
            String traitResult,
            boolean traitApplied,
            List<TraitOptionDisplay> traitOptions,
            List<RollOptionDisplay> rollOptions
    ) {
        // A roll arriving mid-spin is ignored entirely, including its display data.
        if (active) return;

        active = true;
        finalEntry = entry;
        // Special and Godly spins run 130 and 145 ticks instead of 120, and their build-up windows
        // below (70 and 85 ticks) fit within those lengths.
        animationDuration = switch (entry.rarity()) {
            case SPECIAL -> 130;
            case GODLY -> 145;
            default -> DEFAULT_SPIN_TIME;
        };
        timer = animationDuration;

        currentTechniqueDisplay = currentTechnique;
        pityDisplays.clear();
        if (pities != null) {
            pityDisplays.addAll(pities);
        }
        traitSpinEnabledDisplay = traitSpinEnabled;
        // Null or blank results are normalised to "None", which the winning trait slot then shows
        // only when traitApplied is true.
        traitResultDisplay = (traitResult == null || traitResult.isBlank()) ? "None" : traitResult;
        traitAppliedDisplay = traitApplied;
        lastSlotTickIndex = Integer.MIN_VALUE;
        spinCueStage = 0;
        rollOptionsDisplay.clear();
        if (rollOptions != null) {
            rollOptionsDisplay.addAll(rollOptions);
        }

        reel.clear();
        traitReel.clear();

        // Filler slots come only from options with a positive chance, so the reel shows what can
        // actually be rolled; if none qualify, every option is used, and if that list is empty
        // too, the winner itself is repeated.
        List<RollOptionDisplay> cosmeticPool = rollOptionsDisplay.stream()
                .filter(o -> o.chancePercent() > 0D)
                .toList();
        if (cosmeticPool.isEmpty()) {
            cosmeticPool = List.copyOf(rollOptionsDisplay);
        }

        // The planted winner carries zero chance and owners because the reel only reads its id and
        // rarity.
        RollOptionDisplay winningOption = new RollOptionDisplay(entry.id(), entry.rarity(), 0D, 0, entry.maxOwners());
        // With no trait options, the trait reel is filled entirely with "NO TRAIT" at weight 100.
        List<TraitOptionDisplay> cosmeticTraitPool = traitOptions == null || traitOptions.isEmpty()
                ? List.of(new TraitOptionDisplay("NO TRAIT", 100D))
                : traitOptions;

        // Both reels get 80 entries in the same loop, so equal indexes line up vertically and
        // winningReelIndex is valid for each.
        for (int i = 0; i < 80; i++) {
            reel.add(selectCosmeticTechnique(cosmeticPool, winningOption));
            if (traitSpinEnabledDisplay) {
                traitReel.add(selectCosmeticTrait(cosmeticTraitPool));
            }
        }

        // 80 - 20 = 60, leaving 19 filler slots after the winner so the reel never runs out to the
        // right of it.
        winningReelIndex = reel.size() - 20;
        reel.set(winningReelIndex, winningOption);
        if (traitSpinEnabledDisplay) {
            // The trait slot shows the result only when a trait was applied; otherwise the winner
            // lands on "NO TRAIT".
            traitReel.set(winningReelIndex, traitAppliedDisplay ? traitResultDisplay : "NO TRAIT");
        }

        Minecraft mc = Minecraft.m_91087_();
        int screenCenter = mc.m_91268_().m_85445_() / 2;
        // Integer arithmetic; with a width value of 854, the centre is 427 and targetScroll = 60 *
        // 170 - 427 + 85 = 9858.
        targetScroll = (winningReelIndex * SLOT_WIDTH) - screenCenter + (SLOT_WIDTH / 2);
        // Both offsets restart at zero so the first render of a new spin does not blend from the
        // previous spin's end.
        scrollX = 0;
        previousScrollX = 0;

        if (mc.f_91074_ != null) {
            // The opening cue plays only when the player object exists; the rest of the setup runs
            // regardless.
            mc.f_91074_.m_5496_(SoundEvents.f_12497_, 0.32f, 0.82f);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the animation advances exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a player, the spin freezes: timer is not decremented and no packet is sent.
        if (mc.f_91074_ == null) return;

        if (active) {
            // Captured before scrollX changes so render can interpolate from this tick's start to
            // its end.
            previousScrollX = scrollX;
            // Cubic ease-out: with duration 120 and timer 60, progress = 0.5 and eased = 1 - 0.5^3
            // = 0.875, so the reel has covered 87.5% of the distance. The first tick gives
            // progress 0; the last gives 1 - 1/120, which puts scrollX a fraction of a pixel short
            // of targetScroll.
            float progress = 1f - ((float) timer / animationDuration);
            float eased = 1f - (float) Math.pow(1f - progress, 3.0);
            scrollX = targetScroll * eased;
            playSpinTickSound(mc);
            playSpinAtmosphereSounds(mc, progress);

            // Decremented after use, so the tick values cover timer = duration down to 1.
            timer--;
            if (timer <= 0) {
                active = false;
                // Reached once per spin because active is cleared just before, so the server hears
                // about the end exactly one time.
                GachaNetwork.CHANNEL.sendToServer(new AnimationFinishedPacket());
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post event) {
        // Drawing stops on the same tick the timer expires, so the final reel position is never
        // held on screen.
        if (!active) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        GuiGraphics gui = event.getGuiGraphics();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        int centerY = height / 2;

        int panelTop = centerY - (PANEL_HEIGHT / 2);
        int panelBottom = panelTop + PANEL_HEIGHT;
        int traitPanelTop = panelBottom + 8;
        int traitPanelBottom = traitPanelTop + TRAIT_PANEL_HEIGHT;
        int slotTop = centerY - (SLOT_HEIGHT / 2);
        int traitSlotTop = traitPanelTop + ((TRAIT_PANEL_HEIGHT - TRAIT_SLOT_HEIGHT) / 2);
        int spinnerBottom = traitSpinEnabledDisplay ? traitPanelBottom : panelBottom;
        // The partial tick is clamped to 0..1 inside lerp, which smooths the 20-updates-per-second
        // scroll across frames.
        float renderScrollX = lerp(event.getPartialTick(), previousScrollX, scrollX);

        // Full-screen backdrop drawn first, so everything after is layered on top of it.
        gui.m_280024_(0, 0, width, height, 0xAA050505, 0xCC000000);
        drawStaticAtmosphere(gui, width, height, panelTop, spinnerBottom);
        drawTechniquePanel(gui, width, panelTop, panelBottom);
        if (traitSpinEnabledDisplay) {
            drawTraitPanel(gui, width, traitPanelTop, traitPanelBottom);
        }

        // Slot i starts at 14 + i * 170 - scroll; the trait spinner uses the same formula, so both
        // reels move together.
        float x = (PANEL_PADDING) - renderScrollX;
        for (int reelIndex = 0; reelIndex < reel.size(); reelIndex++) {
            RollOptionDisplay option = reel.get(reelIndex);
            String name = option.id();
            int left = (int) x;
            int right = left + SLOT_WIDTH;

            // Slots lying entirely beyond one slot width outside the screen are skipped, but x
            // still advances so later slots keep their positions.
            if (right < -SLOT_WIDTH || left > width + SLOT_WIDTH) {
                x += SLOT_WIDTH;
                continue;
            }

            boolean isWinningSlot = reelIndex == winningReelIndex;
            int accentColor = getRarityColor(option.rarity());
            drawSlotCard(gui, left, slotTop, accentColor, isWinningSlot);

            // The name gets the slot width minus 18 pixels before being cut with an ellipsis.
            String displayName = trimToWidth(mc, name, SLOT_WIDTH - 18);
            gui.m_280488_(
                    mc.f_91062_,
                    displayName,
                    left + (SLOT_WIDTH / 2) - (mc.f_91062_.m_92895_(displayName) / 2),
                    centerY - 5,
                    0xFFFFFFFF
            );

            String rarityName = option.rarity().name();
            gui.m_280488_(
                    mc.f_91062_,
                    rarityName,
                    left + (SLOT_WIDTH / 2) - (mc.f_91062_.m_92895_(rarityName) / 2),
                    slotTop + SLOT_HEIGHT - 15,
                    accentColor
            );
            x += SLOT_WIDTH;
        }

        if (traitSpinEnabledDisplay) {
            drawTraitSpinner(gui, mc, width, traitSlotTop, renderScrollX);
        }

        // The marker bar runs from the top panel down to spinnerBottom, so it crosses the trait
        // panel only when that panel is shown.
        int markerX = width / 2;
        gui.m_280509_(markerX - 2, panelTop + 5, markerX + 2, spinnerBottom - 5, 0xFFFFF3CC);
        gui.m_280509_(markerX - 6, panelTop + 10, markerX + 6, panelTop + 16, 0xFFFFD166);
        if (traitSpinEnabledDisplay) {
            gui.m_280509_(markerX - 6, traitPanelBottom - 16, markerX + 6, traitPanelBottom - 10, 0xFFFFD166);
        }

        // Text and effects are drawn after the reels so they stay on top; the rarity effects come
        // last and can tint the whole screen.
        drawInfoBoxes(gui, mc, width, height, panelTop, spinnerBottom);
        drawPossibleRollsPanel(gui, mc, width, height);
        drawRarityBuildUpFx(gui, width, height, panelTop, panelBottom, event.getPartialTick());
    }

    private static void drawSlotCard(GuiGraphics gui, int left, int top, int accentColor, boolean winningSlot) {
        int right = left + SLOT_WIDTH - 4;
        int bottom = top + SLOT_HEIGHT;
        // The winning card's border is 4 pixels thick, other cards 2, making the winner stand out
        // as it slows under the marker.
        int borderSize = winningSlot ? 4 : 2;

        gui.m_280509_(left, top, right, bottom, 0xF7101010);
        gui.m_280509_(left + 1, top + 1, right - 1, bottom - 1, 0xCC1D1D1D);

        gui.m_280509_(left, top, right, top + borderSize, accentColor);
        gui.m_280509_(left, bottom - borderSize, right, bottom, accentColor);
        gui.m_280509_(left, top, left + borderSize, bottom, accentColor);
        gui.m_280509_(right - borderSize, top, right, bottom, accentColor);

        if (winningSlot) {
            // Keeps the accent's RGB bits and replaces its alpha byte with 0x24 for a faint inner
            // fill.
            gui.m_280509_(left + 5, top + 5, right - 5, bottom - 5, (accentColor & 0x00FFFFFF) | 0x24000000);
        }

        // Each card is 4 pixels narrower than its 170-pixel slot, leaving a gap between
        // neighbours.
        gui.m_280509_(left + 4, top + 4, right - 4, top + 16, 0x33000000);
    }

    private static void drawTraitSpinner(GuiGraphics gui, Minecraft mc, int width, int traitSlotTop, float renderScrollX) {
        float x = (PANEL_PADDING) - renderScrollX;
        // Text sits 14 pixels below the top of the 36-pixel trait slot.
        int textY = traitSlotTop + 14;

        for (int reelIndex = 0; reelIndex < traitReel.size(); reelIndex++) {
            String name = traitReel.get(reelIndex);
            int left = (int) x;
            int right = left + SLOT_WIDTH;
            if (right < -SLOT_WIDTH || left > width + SLOT_WIDTH) {
                x += SLOT_WIDTH;
                continue;
            }

            boolean isWinningSlot = reelIndex == winningReelIndex;
            drawTraitSlot(gui, left, traitSlotTop, isWinningSlot);

            // "NO TRAIT" is matched by exact string and gets its own text colour; every other
            // trait shares a second colour.
            int color = "NO TRAIT".equals(name) ? 0xFFFFB9B9 : 0xFFD2FFD2;
            gui.m_280488_(
                    mc.f_91062_,
                    name,
                    left + (SLOT_WIDTH / 2) - (mc.f_91062_.m_92895_(name) / 2),
                    textY,
                    color
            );
            x += SLOT_WIDTH;
        }
    }

    private static void drawTraitSlot(GuiGraphics gui, int left, int top, boolean winningSlot) {
        int right = left + SLOT_WIDTH - 4;
        int bottom = top + TRAIT_SLOT_HEIGHT;
        int border = winningSlot ? 0xFF98FFCC : 0xFF3E8A6D;
        gui.m_280509_(left, top, right, bottom, 0xE10A1110);
        gui.m_280509_(left + 1, top + 1, right - 1, bottom - 1, 0xCC102320);
        gui.m_280509_(left, top, right, top + 2, border);
        gui.m_280509_(left, bottom - 2, right, bottom, border);
        gui.m_280509_(left, top, left + 2, bottom, border);
        gui.m_280509_(right - 2, top, right, bottom, border);
    }

    private static void drawTechniquePanel(GuiGraphics gui, int width, int top, int bottom) {
        gui.m_280024_(0, top, width, bottom, 0xF00A101C, 0xF0141B28);
        gui.m_280509_(5, top + 5, width - 5, top + 6, 0x304A6488);
        gui.m_280509_(5, bottom - 6, width - 5, bottom - 5, 0x302B4160);
        gui.m_280509_(0, top, width, top + 2, 0xFF9AC0FF);
        gui.m_280509_(0, bottom - 2, width, bottom, 0xFF2E4B86);
        gui.m_280509_(0, top, 2, bottom, 0xFF2E4B86);
        gui.m_280509_(width - 2, top, width, bottom, 0xFF2E4B86);
    }

    private static void drawTraitPanel(GuiGraphics gui, int width, int top, int bottom) {
        gui.m_280024_(0, top, width, bottom, 0xF00A0D12, 0xF0121A20);
        gui.m_280509_(5, top + 5, width - 5, top + 6, 0x303C8068);
        gui.m_280509_(0, top, width, top + 2, 0xFF7CE0B3);
        gui.m_280509_(0, bottom - 2, width, bottom, 0xFF2A5945);
        gui.m_280509_(0, top, 2, bottom, 0xFF2A5945);
        gui.m_280509_(width - 2, top, width, bottom, 0xFF2A5945);
    }

    private static void drawStaticAtmosphere(GuiGraphics gui, int width, int height, int panelTop, int spinnerBottom) {
        // Shadow bands extend 18 pixels above and below the spinners, clamped to the screen edges.
        int shadowTop = Math.max(0, panelTop - 18);
        int shadowBottom = Math.min(height, spinnerBottom + 18);
        gui.m_280024_(0, shadowTop, width, panelTop, 0x00000000, 0x90000000);
        gui.m_280024_(0, spinnerBottom, width, shadowBottom, 0x90000000, 0x00000000);

        gui.m_280509_(0, panelTop - 1, width, panelTop, 0x504A78B8);
        gui.m_280509_(0, spinnerBottom, width, spinnerBottom + 1, 0x50345D52);
    }

    private static void drawInfoBoxes(GuiGraphics gui, Minecraft mc, int width, int height, int panelTop, int spinnerBottom) {
        // The current-technique line sits 20 pixels above the panel, but never higher than y = 6.
        int topY = Math.max(6, panelTop - 20);

        String currentText = trimToWidth(mc, "Current Technique: " + currentTechniqueDisplay, Math.max(80, width - 24));
        gui.m_280137_(mc.f_91062_, currentText, width / 2, topY, 0xFFFFFFFF);

        // The pity column starts 178 pixels from the right edge (at least x = 8) and 12 pixels
        // below the spinners, capped at height - 42; rows step 11 pixels and are not limited in
        // count.
        int pityX = Math.max(8, width - 178);
        int pityY = Math.min(spinnerBottom + 12, height - 42);
        // Order follows the Rarity enum's declaration order, highest ordinal first, so reordering
        // that enum reorders this list.
        List<PityDisplay> orderedPities = pityDisplays.stream()
                .sorted((a, b) -> Integer.compare(b.rarity().ordinal(), a.rarity().ordinal()))
                .toList();

        for (PityDisplay pity : orderedPities) {
            String state = pity.enabled()
                    ? pity.count() + "/" + pity.threshold()
                    : "DISABLED";
            int color = pity.enabled() ? getRarityColor(pity.rarity()) : 0xFF87909C;
            gui.m_280488_(
                    mc.f_91062_,
                    pity.rarity().name() + " Pity: " + state,
                    pityX,
                    pityY,
                    color
            );
            pityY += 11;
        }
    }

    private static void drawPossibleRollsPanel(GuiGraphics gui, Minecraft mc, int width, int height) {
        if (rollOptionsDisplay.isEmpty()) return;

        int x = width - ROLL_PANEL_WIDTH - ROLL_PANEL_MARGIN;
        int y = ROLL_PANEL_MARGIN;
        // Rows that fit below the header: a height of 480 gives (480 - 8 - 8 - 22) / 10 = 44 rows,
        // with a minimum of 3 even on tiny screens.
        int maxRowsBySpace = Math.max(3, (height - y - ROLL_PANEL_MARGIN - 22) / ROLL_ROW_HEIGHT);
        int rowsToDraw = Math.min(rollOptionsDisplay.size(), maxRowsBySpace);
        boolean truncated = rollOptionsDisplay.size() > rowsToDraw;
        int entryRows = rowsToDraw;
        // When the list overflows, the last visible row is given to a "+N more" line; for example,
        // 50 options with 44 rows show 43 entries and "+7 more".
        if (truncated && rowsToDraw > 1) {
            entryRows = rowsToDraw - 1;
        }

        gui.m_280488_(mc.f_91062_, "Possible Rolls", x + 6, y + 3, 0xFFEAF2FF);
        int headerY = y + ROLL_HEADER_HEIGHT;
        int rowStartY = headerY + 4;
        int right = x + ROLL_PANEL_WIDTH - 6;

        for (int i = 0; i < entryRows; i++) {
            RollOptionDisplay option = rollOptionsDisplay.get(i);
            int rowY = rowStartY + (i * ROLL_ROW_HEIGHT);
            String limitText = option.maxOwners() > 0
                    ? option.currentOwners() + "/" + option.maxOwners()
                    : "--";
            String chanceText = formatChancePercent(option.chancePercent());

            int limitColor = 0xFF97A8BB;
            if (option.maxOwners() > 0) {
                limitColor = option.currentOwners() >= option.maxOwners() ? 0xFFFF8D8D : 0xFFABF7AB;
            }

            // Layout runs right to left: the owner limit is right-aligned, the chance sits 8
            // pixels left of it, and the name gets the remaining width but never less than 40
            // pixels.
            int limitX = right - mc.f_91062_.m_92895_(limitText);
            gui.m_280488_(mc.f_91062_, limitText, limitX, rowY, limitColor);

            int chanceX = limitX - 8 - mc.f_91062_.m_92895_(chanceText);
            int chanceColor = option.chancePercent() > 0D ? 0xFFE6F0FF : 0xFF7F8FA5;
            gui.m_280488_(mc.f_91062_, chanceText, chanceX, rowY, chanceColor);

            int nameMaxWidth = Math.max(40, chanceX - (x + 6) - 6);
            String name = trimToWidth(mc, option.id(), nameMaxWidth);
            // Forces full alpha onto the rarity colour so names are always opaque.
            int nameColor = (0xFF000000 | (getRarityColor(option.rarity()) & 0x00FFFFFF));
            gui.m_280488_(mc.f_91062_, name, x + 6, rowY, nameColor);
        }

        if (truncated) {
            int hiddenCount = rollOptionsDisplay.size() - entryRows;
            int rowY = rowStartY + (entryRows * ROLL_ROW_HEIGHT);
            gui.m_280488_(mc.f_91062_, "+" + hiddenCount + " more", x + 6, rowY, 0xFF9FB0C7);
        }
    }

    private static void drawRarityBuildUpFx(GuiGraphics gui, int width, int height, int panelTop, int panelBottom, float partialTick) {
        // Nothing is drawn until startAnimation has set a winner.
        if (finalEntry == null) return;

        // Sub-tick timer for smooth effects; elapsed rises from about 0 to animationDuration over
        // the spin.
        float visualTimer = Math.max(0f, timer - partialTick);
        float elapsed = animationDuration - visualTimer;
        switch (finalEntry.rarity()) {
            case LEGENDARY -> {
                // Keep Legendary simple: subtle highlight without tinting the whole screen.
                int window = 28;
                // Legendary effects appear only in the last 28 ticks; as progress goes 0 to 1, the
                // flare's half-width grows from 20 to 48 pixels and its alpha from 70 to 200.
                if (visualTimer <= window) {
                    float progress = 1f - (visualTimer / window);
                    int flareWidth = 20 + (int) (progress * 28);
                    int alpha = clamp(70 + (int) (progress * 130), 0, 255);
                    gui.m_280509_(width / 2 - flareWidth, panelTop - 10, width / 2 + flareWidth, panelBottom + 10, argb(alpha, 255, 193, 94));

                    // The pulse thickness oscillates between 2 and 7 pixels.
                    int pulse = 2 + (int) (Math.abs(Math.sin(elapsed * 0.75f)) * 5.0);
                    gui.m_280509_(0, panelTop - pulse, width, panelTop, argb(130, 255, 214, 102));
                    gui.m_280509_(0, panelBottom, width, panelBottom + pulse, argb(130, 255, 214, 102));
                }
            }
            case SPECIAL -> {
                int window = 70;
                if (visualTimer <= window) {
                    // smootherStep eases the 70-tick build-up so the tint fades in with no sudden
                    // jump at the window's start.
                    float progress = smootherStep(1f - (visualTimer / window));

                    int screenAlphaTop = clamp((int) (115 * progress), 0, 115);
                    int screenAlphaBottom = clamp((int) (90 * progress), 0, 90);
                    gui.m_280024_(0, 0, width, height, argb(screenAlphaTop, 112, 8, 140), argb(screenAlphaBottom, 20, 45, 130));

                    int wave = 26 + (int) (18 * Math.abs(Math.sin(elapsed * 1.25f)));
                    gui.m_280509_(width / 2 - wave, panelTop - 20, width / 2 + wave, panelBottom + 20, argb((int) (110 * progress), 255, 103, 208));
                    gui.m_280509_(width / 2 - 8, panelTop - 24, width / 2 + 8, panelBottom + 24, argb((int) (155 * progress), 255, 214, 250));
                }
            }
            case GODLY -> {
                // Godly uses the longest window, 85 ticks, within its 145-tick spin.
                int window = 85;
                if (visualTimer <= window) {
                    float progress = smootherStep(1f - (visualTimer / window));

                    int topAlpha = clamp((int) (130 * progress), 0, 130);
                    int bottomAlpha = clamp((int) (95 * progress), 0, 95);
                    gui.m_280024_(0, 0, width, height, argb(topAlpha, 255, 228, 140), argb(bottomAlpha, 255, 116, 20));

                    int burst = 36 + (int) (24 * Math.abs(Math.sin(elapsed * 1.35f)));
                    gui.m_280509_(width / 2 - burst, panelTop - 26, width / 2 + burst, panelBottom + 26, argb((int) (120 * progress), 255, 232, 160));
                    gui.m_280509_(width / 2 - 10, panelTop - 30, width / 2 + 10, panelBottom + 30, argb((int) (175 * progress), 255, 255, 240));
                }
            }
            default -> {
            }
        }

        // Letterbox bars for Special/Godly rolls; Common and Rare remain unchanged.
        if (finalEntry.rarity() == TechniqueManager.Rarity.SPECIAL || finalEntry.rarity() == TechniqueManager.Rarity.GODLY) {
            // These windows must match the ones in the switch above so the bars and the tint start
            // together.
            int window = finalEntry.rarity() == TechniqueManager.Rarity.GODLY ? 85 : 70;
            if (visualTimer <= window) {
                float revealProgress = smootherStep(1f - (visualTimer / window));
                // At full progress the bars are 28 pixels tall with alpha 230.
                int barHeight = (int) (28 * revealProgress);
                int barAlpha = (int) (230 * revealProgress);
                gui.m_280509_(0, 0, width, barHeight, argb(barAlpha, 0, 0, 0));
                gui.m_280509_(0, height - barHeight, width, height, argb(barAlpha, 0, 0, 0));
            }
        }
    }

    private static void playSpinTickSound(Minecraft mc) {
        if (mc.f_91074_ == null) return;
        if (timer <= SPIN_SOUND_CUTOFF_TICKS) return; // No slot ticks during the final ticks of the spin.

        // Counts whole slots passed; a scrollX of 500 gives 2. Because the reel decelerates, slot
        // changes and their ticks come further apart toward the end.
        int currentSlotTick = (int) (scrollX / SLOT_WIDTH);
        if (currentSlotTick == lastSlotTickIndex) return;
        lastSlotTickIndex = currentSlotTick;

        float progress = 1f - ((float) timer / animationDuration);
        // Pitch rises linearly from 0.80; with duration 120, the cutoff at timer 24 caps progress
        // at 0.8, so the last tick plays at about 1.44.
        float pitch = 0.80f + (progress * 0.80f);
        mc.f_91074_.m_5496_(SoundEvents.f_12215_.m_203334_(), 0.22f, pitch);
    }

    private static void playSpinAtmosphereSounds(Minecraft mc, float progress) {
        if (mc.f_91074_ == null) return;
        // A missing entry is treated like an ordinary rarity, so the two later cues still play.
        boolean ordinaryReveal = finalEntry == null
                || (finalEntry.rarity() != TechniqueManager.Rarity.SPECIAL
                && finalEntry.rarity() != TechniqueManager.Rarity.GODLY);

        // The 30% cue plays for every rarity, while the 64% and 86% cues play only for ordinary
        // reveals; for Special and Godly, spinCueStage stays at 1.
        if (progress >= 0.30f && spinCueStage < 1) {
            spinCueStage = 1;
            mc.f_91074_.m_5496_(SoundEvents.f_144243_, 0.24f, 0.62f);
        }
        if (ordinaryReveal && progress >= 0.64f && spinCueStage < 2) {
            spinCueStage = 2;
            mc.f_91074_.m_5496_(SoundEvents.f_11739_, 0.28f, 1.08f);
        }
        if (ordinaryReveal && progress >= 0.86f && spinCueStage < 3) {
            spinCueStage = 3;
            mc.f_91074_.m_5496_(SoundEvents.f_144243_, 0.34f, 1.42f);
        }
    }

    /**
     * Weighted pick: with weights 50, 30, 20 and a roll of 65, 65 - 50 = 15 stays positive, then
     * 15 - 30 = -15 selects the second option. Negative weights count as zero, an all-zero pool
     * falls back to a uniform pick, and the final return covers floating-point leftovers.
     */
    private static RollOptionDisplay selectCosmeticTechnique(List<RollOptionDisplay> pool, RollOptionDisplay fallback) {
        if (pool.isEmpty()) return fallback;
        double totalWeight = pool.stream().mapToDouble(o -> Math.max(0D, o.chancePercent())).sum();
        if (totalWeight <= 0D) {
            return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        }

        double roll = ThreadLocalRandom.current().nextDouble(totalWeight);
        for (RollOptionDisplay option : pool) {
            roll -= Math.max(0D, option.chancePercent());
            if (roll <= 0D) {
                return option;
            }
        }
        return pool.get(pool.size() - 1);
    }

    /**
     * Same weighted walk as selectCosmeticTechnique but returning the trait id; an empty pool
     * gives "NO TRAIT".
     */
    private static String selectCosmeticTrait(List<TraitOptionDisplay> pool) {
        if (pool.isEmpty()) return "NO TRAIT";
        double totalWeight = pool.stream().mapToDouble(o -> Math.max(0D, o.chancePercent())).sum();
        if (totalWeight <= 0D) {
            return pool.get(ThreadLocalRandom.current().nextInt(pool.size())).id();
        }

        double roll = ThreadLocalRandom.current().nextDouble(totalWeight);
        for (TraitOptionDisplay option : pool) {
            roll -= Math.max(0D, option.chancePercent());
            if (roll <= 0D) {
                return option.id();
            }
        }
        return pool.get(pool.size() - 1).id();
    }

    /**
     * Keeps the longest character prefix whose measured width plus the ellipsis fits, and returns
     * "..." alone if not even one character fits. Each step re-measures the whole prefix.
     */
    private static String trimToWidth(Minecraft mc, String value, int maxWidth) {
        if (mc.f_91062_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int ellipsisWidth = mc.f_91062_.m_92895_(ellipsis);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            String next = builder.toString() + c;
            if (mc.f_91062_.m_92895_(next) + ellipsisWidth > maxWidth) {
                break;
            }
            builder.append(c);
        }
        return builder + ellipsis;
    }

    private static String formatChancePercent(double value) {
        // Rounds to hundredths in integer form: 12.345 becomes 1235 and prints as "12.35%"; 0.05
        // prints as "0.05%"; negative inputs print as "0.00%".
        int basisPoints = (int) Math.round(Math.max(0D, value) * 100D);
        int whole = basisPoints / 100;
        int fraction = basisPoints % 100;
        return whole + "." + (fraction < 10 ? "0" : "") + fraction + "%";
    }

    private static int argb(int alpha, int red, int green, int blue) {
        // Each channel is masked to 8 bits before shifting, so out-of-range inputs wrap instead of
        // spilling into neighbouring channels.
        return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float amount, float start, float end) {
        // Clamping the amount keeps the result between start and end even for out-of-range partial
        // ticks.
        return start + ((end - start) * Math.max(0f, Math.min(1f, amount)));
    }

    private static float smootherStep(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        // Computes 6t^5 - 15t^4 + 10t^3: it maps 0 to 0, 0.5 to 0.5 and 1 to 1, with a flat slope
        // at both ends.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static int getRarityColor(TechniqueManager.Rarity r) {
        // A switch expression with no default, so adding a Rarity constant requires adding its
        // colour here before the code compiles.
        return switch (r) {
            case COMMON -> 0xFF8C98A8;
            case RARE -> 0xFF4FC3F7;
            case LEGENDARY -> 0xFFFFB74D;
            case GODLY -> 0xFFFFE169;
            case SPECIAL -> 0xFFFF67D0;
        };
    }

}
