/*
 * Builds a single Forge server config spec once, in the static block. The spec has an experimental
 * trading section, then one section per CapsuleType with pity, trait roll and technique pool
 * settings. The value handles for each capsule are kept in an EnumMap keyed by type, and the
 * static getters look them up and read the current value through them. register() hands the spec
 * to Forge. When the mod bus delivers a config event for this spec, TechniqueManager rebuilds its
 * data from the config.
 */
package com.SELMEVIK.techniquegacha;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Listening on the MOD bus is what lets onConfigChanged receive ModConfigEvent, which covers both
 * the initial load and later reloads.
 */
@Mod.EventBusSubscriber(modid = "techniquegacha", bus = Mod.EventBusSubscriber.Bus.MOD)
public class TechniqueGachaConfig {
    /**
     * This is assigned exactly once, at the end of the static block. onConfigChanged compares
     * events against it by identity, and the reloader uses it to validate and apply the file.
     */
    public static final ForgeConfigSpec SERVER_SPEC;

    private static final ForgeConfigSpec.BooleanValue TECHNIQUE_TRADING_ENABLED;
    private static final ForgeConfigSpec.IntValue TRADE_REQUEST_DURATION_SECONDS;
    private static final ForgeConfigSpec.IntValue UNACCEPTED_TRADE_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.IntValue SUCCESSFUL_TRADE_COOLDOWN_SECONDS;

    /**
     * The static block fills this for every CapsuleType constant, so a lookup with a real type
     * always succeeds. EnumMap.get(null) returns null, so entriesFor(null) ends up throwing
     * IllegalStateException.
     */
    private static final Map<CapsuleType, CapsuleConfigEntries> CAPSULE_CONFIGS = new EnumMap<>(CapsuleType.class);

    /**
     * Holds only value handles, not values, so every read goes through the spec and reflects the
     * most recently accepted file.
     */
    private record CapsuleConfigEntries(
            ForgeConfigSpec.BooleanValue legendaryPityEnabled,
            ForgeConfigSpec.IntValue legendaryPitySpins,
            ForgeConfigSpec.BooleanValue specialPityEnabled,
            ForgeConfigSpec.IntValue specialPitySpins,
            ForgeConfigSpec.BooleanValue godlyPityEnabled,
            ForgeConfigSpec.IntValue godlyPitySpins,
            ForgeConfigSpec.BooleanValue traitRollEnabled,
            ForgeConfigSpec.DoubleValue traitApplyChancePercent,
            ForgeConfigSpec.ConfigValue<List<? extends String>> traitPool,
            ForgeConfigSpec.ConfigValue<List<? extends String>> techniques
    ) {}

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment(
            "========================== Technique Gacha - Server Config ===========================",
            "Quick guide:",
            "1) Each capsule has its own section with separate settings",
            "2) Edit entries under [Technique Pool] using: \"TechniqueId,Weight,RARITY[,MAX_OWNERS]\"",
            "3) Bigger weight = more likely to roll",
            "4) Valid rarities: COMMON, RARE, LEGENDARY, SPECIAL, GODLY",
            "5) Pity system is configured under [Pity System]",
            "6) MAX_OWNERS is optional. Use 0 or omit for unlimited",
            "7) Trait roll is configured under [Trait Roll]",
            "8) Technique trading is an EXPERIMENTAL feature and is disabled by default",
            "====================================================================================="
        );

        // push opens a named sub-section, and every define below it is nested there until the pop
        // after the cooldown settings. The name's spaces become part of the TOML path.
        builder.comment(
            "====================== EXPERIMENTAL - Technique Trading ======================",
            "WARNING: This feature directly swaps two online players' techniques.",
            "Both players' innate mastery XP and innate mastery points are reset on success.",
            "Keep this disabled unless you intentionally want player-to-player technique trading.",
            "============================================================================="
        ).push("EXPERIMENTAL - Technique Trading");

        TECHNIQUE_TRADING_ENABLED = builder
            .comment("Enable /trade technique commands. EXPERIMENTAL. Disabled by default.")
            .define("enabled", false);

        TRADE_REQUEST_DURATION_SECONDS = builder
            .comment("How long a technique trade request remains valid, in seconds.")
            .defineInRange("requestDurationSeconds", 30, 1, 60 * 60);

        UNACCEPTED_TRADE_COOLDOWN_SECONDS = builder
            .comment("Sender cooldown after a request is rejected or expires, in seconds.")
            .comment("Default: 60 seconds after the rejection or 30-second expiry.")
            .defineInRange("unacceptedCooldownSeconds", 60, 0, 24 * 60 * 60);

        SUCCESSFUL_TRADE_COOLDOWN_SECONDS = builder
            .comment("Cooldown applied to BOTH players after an accepted trade, in seconds.")
            .comment("Default: 86400 seconds (1 day).")
            .defineInRange("successfulTradeCooldownSeconds", 24 * 60 * 60, 0, 30 * 24 * 60 * 60);

        // Returns the builder to the root so the capsule sections are not nested under the trading
        // section.
        builder.pop();

        // Sections are defined in the enum's declaration order, which is the order they appear in
        // the generated file.
        for (CapsuleType capsuleType : CapsuleType.values()) {
            CAPSULE_CONFIGS.put(capsuleType, buildCapsuleConfig(builder, capsuleType));
        }

        // build must run after every define. The handles stored in the fields and the map only
        // read values once Forge loads a file against this spec.
        SERVER_SPEC = builder.build();
    }

    /**
     * Nests the settings as "<display name> Settings" > "Pity System" > Legendary/Special/Godly,
     * then Trait Roll, then Technique Pool. Every push has a matching pop, so the builder is back
     * at the root when the next capsule's call begins. Because section names come from
     * getDisplayName, the display name shapes the keys in the file.
     */
    private static CapsuleConfigEntries buildCapsuleConfig(ForgeConfigSpec.Builder builder, CapsuleType capsuleType) {
        builder.push(capsuleType.getDisplayName() + " Settings");

        builder.push("Pity System");
        builder.push("Legendary");

        ForgeConfigSpec.BooleanValue legendaryPityEnabled = builder
            .comment("Enable guaranteed legendary pity.")
            .comment("After N rolls without LEGENDARY, the next available LEGENDARY is guaranteed.")
            .define("enabled", true);

        // With the default of 25, rolls 1 to 25 may miss LEGENDARY, and roll 26 is the guaranteed
        // one. The allowed range is 1 to 100000.
        ForgeConfigSpec.IntValue legendaryPitySpins = builder
            .comment("How many non-legendary rolls are needed before pity guarantee.")
            .comment("Example: 25 means roll #26 is guaranteed legendary.")
            .defineInRange("requiredSpins", 25, 1, 100_000);

        builder.pop();
        builder.push("Special");

        ForgeConfigSpec.BooleanValue specialPityEnabled = builder
            .comment("Enable guaranteed special pity.")
            .comment("After N rolls without SPECIAL, the next available SPECIAL is guaranteed.")
            .define("enabled", true);

        ForgeConfigSpec.IntValue specialPitySpins = builder
            .comment("How many non-special rolls are needed before pity guarantee.")
            .comment("Example: 50 means roll #51 is guaranteed special.")
            .defineInRange("requiredSpins", 50, 1, 100_000);

        builder.pop();
        builder.push("Godly");

        ForgeConfigSpec.BooleanValue godlyPityEnabled = builder
            .comment("Enable guaranteed godly pity.")
            .comment("After N rolls without GODLY, the next available GODLY is guaranteed.")
            .define("enabled", true);

        ForgeConfigSpec.IntValue godlyPitySpins = builder
            .comment("How many non-godly rolls are needed before pity guarantee.")
            .comment("Example: 200 means roll #201 is guaranteed godly.")
            .defineInRange("requiredSpins", 200, 1, 100_000);

        builder.pop();
        // Two pops are needed here: one closes "Godly" and the second closes "Pity System", so
        // "Trait Roll" becomes a sibling of the pity section.
        builder.pop();

        builder.push("Trait Roll");

        ForgeConfigSpec.BooleanValue traitRollEnabled = builder
            .comment("Enable trait reroll on every technique spin.")
            .comment("If enabled: each spin rolls chance to end with a trait or no trait.")
            .define("enabled", true);

        // This is a percentage, not a fraction. It is bounded to 0.0–100.0, so 20.0 means one spin
        // in five, not 20 times.
        ForgeConfigSpec.DoubleValue traitApplyChancePercent = builder
            .comment("Chance (percent) to end with a trait after each spin.")
            .comment("Use 20.0 for 20% trait / 80% no-trait behavior.")
            .defineInRange("traitChancePercent", 20.0D, 0.0D, 100.0D);

        // The element validator rejects non-strings and blank or whitespace-only strings. Whether
        // the IDs are real traits is not checked here.
        ForgeConfigSpec.ConfigValue<List<? extends String>> traitPool = builder
            .comment("Trait IDs used by /cursedfate SetTrait <Trait> <player>.")
            .comment("Known valid examples: SixEyes, PerfectBody, FleshArms")
            .defineList(
                "traitPool",
                List.of("SixEyes", "PerfectBody", "FleshArms"),
                obj -> obj instanceof String s && !s.isBlank()
            );

        builder.pop();

        builder.push("Technique Pool");

        // The validator only checks that each element is a String. The
        // "Id,Weight,RARITY[,MAX_OWNERS]" layout, the weight rule and the rarity names are not
        // enforced by the spec, so a malformed entry passes isCorrect.
        ForgeConfigSpec.ConfigValue<List<? extends String>> techniques = builder
            .comment("Format: TechniqueId,Weight,RARITY[,MAX_OWNERS]")
            .comment("Examples:")
            .comment("  BoogieWoogie,20,COMMON")
            .comment("  LimitLess,1,GODLY,1")
            .comment("  DisasterFlames,5,LEGENDARY")
            .comment("Notes:")
            .comment("  - Weight must be an integer > 0")
            .comment("  - MAX_OWNERS is optional. 0 or missing = unlimited")
            .comment("  - IDs are case-sensitive and should match your CursedFate technique IDs")
            .defineList(
                "techniqueList",
                defaultTechniqueList(),
                obj -> obj instanceof String
            );

        builder.pop();
        // Closes the "<display name> Settings" section opened at the top of this method.
        builder.pop();

        return new CapsuleConfigEntries(
            legendaryPityEnabled,
            legendaryPitySpins,
            specialPityEnabled,
            specialPitySpins,
            godlyPityEnabled,
            godlyPitySpins,
            traitRollEnabled,
            traitApplyChancePercent,
            traitPool,
            techniques
        );
    }

    /**
     * Every capsule type gets this same default list. Its weights sum to
     * 20+20+15+15+15+5+5+1+1+1+1 = 99, and only LimitLess carries the fourth MAX_OWNERS field, set
     * to 1.
     */
    private static List<String> defaultTechniqueList() {
        return List.of(
            "BoogieWoogie,20,COMMON",
            "PuppetManipulation,20,COMMON",
            "BloodManipulation,15,RARE",
            "PrivatePureLoveTrain,15,RARE",
            "StarRage,15,RARE",
            "DisasterFlames,5,LEGENDARY",
            "CursedPartners,5,LEGENDARY",
            "HeavenlyRestriction,1,SPECIAL",
            "Shrine,1,SPECIAL",
            "Vessel,1,SPECIAL",
            "LimitLess,1,GODLY,1"
        );
    }

    /**
     * Every per-capsule getter funnels through this lookup, so a missing entry fails loudly
     * instead of returning a null handle.
     */
    private static CapsuleConfigEntries entriesFor(CapsuleType capsuleType) {
        CapsuleConfigEntries entries = CAPSULE_CONFIGS.get(capsuleType);
        if (entries == null) {
            throw new IllegalStateException("Missing capsule config for " + capsuleType);
        }
        return entries;
    }

    /**
     * The pity and trait getters below all follow this pattern: look up the capsule's record, then
     * read the current value through the matching handle.
     */
    public static boolean isLegendaryPityEnabled(CapsuleType capsuleType) {
        return entriesFor(capsuleType).legendaryPityEnabled().get();
    }

    public static int getLegendaryPitySpinsRequired(CapsuleType capsuleType) {
        return entriesFor(capsuleType).legendaryPitySpins().get();
    }

    public static boolean isSpecialPityEnabled(CapsuleType capsuleType) {
        return entriesFor(capsuleType).specialPityEnabled().get();
    }

    public static int getSpecialPitySpinsRequired(CapsuleType capsuleType) {
        return entriesFor(capsuleType).specialPitySpins().get();
    }

    public static boolean isGodlyPityEnabled(CapsuleType capsuleType) {
        return entriesFor(capsuleType).godlyPityEnabled().get();
    }

    public static int getGodlyPitySpinsRequired(CapsuleType capsuleType) {
        return entriesFor(capsuleType).godlyPitySpins().get();
    }

    public static boolean isTraitRollEnabled(CapsuleType capsuleType) {
        return entriesFor(capsuleType).traitRollEnabled().get();
    }

    public static double getTraitApplyChancePercent(CapsuleType capsuleType) {
        return entriesFor(capsuleType).traitApplyChancePercent().get();
    }

    /**
     * Returns the list as the config holds it, typed as List<? extends String>, so callers can
     * read it but cannot add elements through this type.
     */
    public static List<? extends String> getTraitPool(CapsuleType capsuleType) {
        return entriesFor(capsuleType).traitPool().get();
    }

    public static List<? extends String> getTechniques(CapsuleType capsuleType) {
        return entriesFor(capsuleType).techniques().get();
    }

    /**
     * The trading settings are global and are not looked up per capsule.
     */
    public static boolean isTechniqueTradingEnabled() {
        return TECHNIQUE_TRADING_ENABLED.get();
    }

    public static int getTradeRequestDurationSeconds() {
        return TRADE_REQUEST_DURATION_SECONDS.get();
    }

    public static int getUnacceptedTradeCooldownSeconds() {
        return UNACCEPTED_TRADE_COOLDOWN_SECONDS.get();
    }

    public static int getSuccessfulTradeCooldownSeconds() {
        return SUCCESSFUL_TRADE_COOLDOWN_SECONDS.get();
    }

    /**
     * Registers the spec as a SERVER config, which Forge loads per world. Until that load, the
     * handles have no file to read from.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
    }

    @SubscribeEvent
    public static void onConfigChanged(ModConfigEvent event) {
        // The mod bus delivers events for any of this mod's configs, so the identity check limits
        // the rebuild to this spec. The value returned by loadFromConfig is ignored here.
        if (event.getConfig().getSpec() != SERVER_SPEC) return;
        TechniqueManager.loadFromConfig();
    }
}
