/*
 * Tests the rules under the roll and report jobs: how typed technique ids are matched to pool
 * entries, and which NBT location wins when a saved player file holds several. It also covers
 * preview percentages with and without an active legendary pity, and the order and JSON escaping
 * of the player report. Offline players are written straight into playerdata with hand-built NBT,
 * and reportEntries regenerates and parses the report.
 */
package com.SELMEVIK.techniquegacha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The rules under the jobs: id canonicalization, NBT resolution, roll preview, the report. */
class TechniqueRulesTest extends HostTestBase {
    /**
     * Captures the player, technique and rarity of one report entry, skipping the uuid. Each
     * quoted group allows backslash escapes, so an escaped quote does not end the match.
     */
    private static final Pattern REPORT_ENTRY = Pattern.compile(
        "\"player\": \"((?:[^\"\\\\]|\\\\.)*)\",\\s*\"uuid\": \"[^\"]*\",\\s*\"technique\": \"((?:[^\"\\\\]|\\\\.)*)\",\\s*\"rarity\": \"(\\w+)\"");

    /** Writes an offline player's data file, with the name in the profile cache. */
    private void offlinePlayer(String name, CompoundTag data) throws Exception {
        // A name-based UUID gives the same id each time for the same name, so the file and the
        // profile agree.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        test.host.server().m_129927_().add(new GameProfile(id, name));
        Path file = world.resolve("playerdata/" + id + ".dat");
        Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file)) {
            NbtIo.m_128947_(data, output);
        }
    }

    private static CompoundTag tag(String... pathAndValue) {
        CompoundTag root = new CompoundTag();
        // Arguments come in path/value pairs; an odd count makes pathAndValue[i + 1] throw.
        for (int i = 0; i < pathAndValue.length; i += 2) {
            String[] keys = pathAndValue[i].split("/");
            CompoundTag parent = root;
            List<CompoundTag> chain = new ArrayList<>();
            for (int k = 0; k < keys.length - 1; k++) {
                chain.add(parent);
                parent = parent.m_128469_(keys[k]);
            }
            // For "A/B/c", the loop above walks into A and then B; "c" is set on B.
            parent.m_128359_(keys[keys.length - 1], pathAndValue[i + 1]);
            // Working from the innermost level outward, each compound is put back under its key in
            // its parent, so the whole chain ends up under root.
            for (int k = keys.length - 2; k >= 0; k--) {
                chain.get(k).m_128365_(keys[k], parent);
                parent = chain.get(k);
            }
        }
        return root;
    }

    /** "player=technique:RARITY" for each report entry, in report order. */
    private List<String> reportEntries() throws Exception {
        // The report is regenerated first so it reflects the files just written.
        TechniqueManager.refreshPlayerTechniqueReport(test.host.server());
        Matcher matcher = REPORT_ENTRY.matcher(test.report());
        List<String> entries = new ArrayList<>();
        while (matcher.find()) {
            entries.add(matcher.group(1) + "=" + matcher.group(2) + ":" + matcher.group(3));
        }
        return entries;
    }

    @Test
    void techniqueIdsResolveByCaseNamespaceAndLettersAndDigits() {
        // Matching ignores case, any namespace before ':', and characters other than letters and
        // digits: "ten_shadows!" and "other:ten shadows" both find "Ten Shadows", and "x:BLOOD"
        // finds "mod:Blood". "None" is always accepted, while a partial name or a blank is not.
        test.pool(CapsuleType.AWAKENING, "Ten Shadows,1,COMMON", "mod:Blood,1,RARE");
        assertEquals(Optional.of("Ten Shadows"), TechniqueManager.resolveTechniqueIdForCommand("Ten Shadows"));
        assertEquals(Optional.of("Ten Shadows"), TechniqueManager.resolveTechniqueIdForCommand("TEN SHADOWS"));
        assertEquals(Optional.of("Ten Shadows"), TechniqueManager.resolveTechniqueIdForCommand("other:ten shadows"));
        assertEquals(Optional.of("Ten Shadows"), TechniqueManager.resolveTechniqueIdForCommand("ten_shadows!"));
        assertEquals(Optional.of("mod:Blood"), TechniqueManager.resolveTechniqueIdForCommand("x:BLOOD"));
        assertEquals(Optional.of("None"), TechniqueManager.resolveTechniqueIdForCommand(" none "));
        assertEquals(Optional.empty(), TechniqueManager.resolveTechniqueIdForCommand("Ten Shadow"));
        assertEquals(Optional.empty(), TechniqueManager.resolveTechniqueIdForCommand(" "));
    }

    @Test
    void playerDataResolvesForgeDataThenCombatLogThenOneCapabilityThenAClearScan() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON", "Beta,1,COMMON");
        String caps = "ForgeCaps/cursedfate:player_variables/";
        // Precedence checked here: the ForgeData key wins over a differing capability value (and
        // is written in canonical form), combatLog comes next, and a ForgeData "None" clears the
        // technique even when a capability holds one.
        offlinePlayer("ForgeFirst", tag("ForgeData/techniquegacha.current_technique", "alpha", caps + "Innate", "Beta"));
        offlinePlayer("LogSecond", tag("combatLog/techniquegacha.current_technique", "Beta", caps + "Innate", "Alpha"));
        offlinePlayer("Cleared", tag("ForgeData/techniquegacha.current_technique", "None", caps + "Innate", "Alpha"));
        // With no mod key, capabilities decide: two that agree give their technique, and two that
        // differ give None. In a plain scan, "technique" is preferred over "newTechnique".
        offlinePlayer("CapsAgree", tag(caps + "CursedfateTechnique", "beta", "ForgeCaps/other:cap/Innate", "Beta"));
        offlinePlayer("CapsDiffer", tag(caps + "Innate", "Alpha", "ForgeCaps/other:cap/Innate", "Beta"));
        offlinePlayer("ScanPrefers", tag("Misc/technique", "Beta", "Misc/newTechnique", "Alpha"));
        assertEquals(List.of("ForgeFirst=Alpha:COMMON", "CapsAgree=Beta:COMMON", "LogSecond=Beta:COMMON",
            "ScanPrefers=Beta:COMMON", "CapsDiffer=None:NONE", "Cleared=None:NONE"), reportEntries());
    }

    @Test
    void previewPercentagesFollowTheWeightsAndAnActivePityGuarantee() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Cee,30,COMMON", "bee,10,COMMON", "Aye,10,COMMON", "Lux,50,LEGENDARY");
        ServerPlayer player = test.join("Preview1");
        // The weights add up to 100, so each percentage equals its weight. Rows are ordered by
        // rarity and then by chance, with the tie of Aye and bee broken by name, ignoring case.
        assertEquals(List.of("Lux:50.0", "Cee:30.0", "Aye:10.0", "bee:10.0"), preview(player));

        // A stored legendary pity of 25 for this capsule is expected to make the legendary entry
        // certain, leaving the others at 0 and ordered by name alone.
        player.getPersistentData().m_128405_("techniquegacha.legendary_pity.awakening", 25);
        assertEquals(List.of("Lux:100.0", "Aye:0.0", "bee:0.0", "Cee:0.0"), preview(player));
    }

    private static List<String> preview(ServerPlayer player) {
        return TechniqueManager.getRollPreviewForPlayer(player, CapsuleType.AWAKENING).stream()
            .map(entry -> entry.id() + ":" + entry.chancePercent()).toList();
    }

    @Test
    void theReportListsRarestFirstThenByTechniqueAndNameAndEscapesJson() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON", "Top,1,GODLY", "Qu\"ote\\x,1,RARE");
        String technique = "ForgeData/techniquegacha.current_technique";
        offlinePlayer("Zed", tag(technique, "Alpha"));
        offlinePlayer("amy", tag(technique, "Alpha"));
        offlinePlayer("No\"body", tag());
        offlinePlayer("Max", tag(technique, "Top"));
        offlinePlayer("Back\\slash", tag(technique, "Qu\"ote\\x"));
        // Expected order is rarest first (GODLY, RARE, COMMON, then NONE), then technique, then
        // name ignoring case, which puts amy before Zed. Quotes and backslashes come out
        // JSON-escaped.
        assertEquals(List.of("Max=Top:GODLY", "Back\\\\slash=Qu\\\"ote\\\\x:RARE", "amy=Alpha:COMMON",
            "Zed=Alpha:COMMON", "No\\\"body=None:NONE"), reportEntries());
    }

    @Test
    void anOfflinePlayersPlayTimeComesFromTheStatsFileTheServerSaved() throws Exception {
        // The server writes the 200 ticks played to its stats file when the player leaves; the
        // report then reads the offline player's playtime from there.
        test.join("Leaver");
        test.host.tick(200);
        test.host.leave("Leaver");
        TechniqueManager.refreshPlayerTechniqueReport(test.host.server());
        assertTrue(test.report().contains("\"playtimeTicks\": 200,"), test.report());
    }
}
