/*
 * Checks the server config file end to end. It checks that the defaults are written and loaded at
 * start, that one bad technique line fails the whole load, and that /reload applies a valid edit.
 * It also checks that a failed reload keeps the old values and reports each problem to operators
 * and the console.
 */
package com.SELMEVIK.techniquegacha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The server config file: written with defaults, loaded at start, re-read by /reload. */
class ConfigJobsTest extends HostTestBase {
    /**
     * The key path of the trade request duration: a table name followed by the key inside it.
     */
    private static final List<String> TRADE_DURATION = List.of("EXPERIMENTAL - Technique Trading", "requestDurationSeconds");

    @Test
    void theDefaultFileIsWrittenAndLoadedAndABadTechniqueLineFailsTheWholeLoad() throws Exception {
        // HostTestBase has already started a server, which is what writes this default file.
        String written = Files.readString(test.configFile());
        assertTrue(written.contains("# Enable /trade technique commands. EXPERIMENTAL. Disabled by default."));
        assertTrue(written.contains("requestDurationSeconds = 30"));
        assertEquals(30, TechniqueGachaConfig.getTradeRequestDurationSeconds());
        assertEquals(Optional.of("LimitLess"), TechniqueManager.resolveTechniqueIdForCommand("limitless"));

        // The server is closed before the edit and a new one is started on the same world, so the
        // change is read as a start-time load rather than a reload.
        test.close();
        test.editConfig(config -> config.set(TestHost.path(CapsuleType.CURSE, "Technique Pool", "techniqueList"),
            List.of("Fresh,1,COMMON", "Broken,x,COMMON")));
        test = new TestHost(world);
        // The "x" weight on the second line makes the whole list fail, so even the valid "Fresh"
        // line is not loaded and the default LimitLess stays resolvable.
        assertEquals(Optional.empty(), TechniqueManager.resolveTechniqueIdForCommand("Fresh"));
        assertEquals(Optional.of("LimitLess"), TechniqueManager.resolveTechniqueIdForCommand("limitless"));
    }

    @Test
    void reloadAppliesAValidEditAndReportsAMisspelledOrInvalidOneToOperators() throws Exception {
        test.join("Admin1");
        test.host.op("Admin1");
        test.join("Guest1");

        // editConfig only writes the file; the pool call below reloads, so both edits are applied
        // by that one reload.
        test.editConfig(config -> config.set(TRADE_DURATION, 45));
        test.pool(CapsuleType.AWAKENING, "Fresh,1,COMMON");
        assertTrue(test.shownContains("chat Admin1: [TechniqueGacha] Config reloaded: 12 techniques available."));
        assertEquals(45, TechniqueGachaConfig.getTradeRequestDurationSeconds());
        assertEquals(Optional.of("Fresh"), TechniqueManager.resolveTechniqueIdForCommand("fresh"));

        test.shown.clear();
        // Renaming the key leaves the file with an unknown key and a missing one. The reload must
        // fail, show the REMOVE line in operator chat and the ADD line on the console, send
        // nothing to the non-operator, and keep the earlier 45.
        test.editConfig(config -> config.set(List.of("EXPERIMENTAL - Technique Trading", "requestDurationSecond"),
            config.remove(TRADE_DURATION)));
        test.host.reload();
        assertTrue(test.shownContains("chat Admin1: [TechniqueGacha] Config reload failed; the previous technique pools are still active."));
        assertTrue(test.shownContains("chat Admin1:  - EXPERIMENTAL - Technique Trading.requestDurationSecond: REMOVE"));
        assertTrue(test.shownContains("console:  - EXPERIMENTAL - Technique Trading.requestDurationSeconds: ADD"));
        assertFalse(test.shownContains("chat Guest1"));
        assertEquals(45, TechniqueGachaConfig.getTradeRequestDurationSeconds());

        test.shown.clear();
        test.editConfig(config -> config.set(TRADE_DURATION, config.remove(List.of("EXPERIMENTAL - Technique Trading", "requestDurationSecond"))));
        test.pool(CapsuleType.AWAKENING, "Stale,1,MYTHIC");
        // MYTHIC is not a rarity constant, so the reload fails with the entry number and text.
        // Fresh from the last good load stays, and Stale never appears.
        assertTrue(test.shownContains("chat Admin1:  - Awakening Capsule techniqueList entry 1 ('Stale,1,MYTHIC'): No enum constant"));
        assertEquals(Optional.of("Fresh"), TechniqueManager.resolveTechniqueIdForCommand("fresh"));
        assertEquals(Optional.empty(), TechniqueManager.resolveTechniqueIdForCommand("Stale"));
    }
}
