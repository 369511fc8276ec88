/*
 * Runs the technique-trade command end to end through the test host. Each test registers Alpha and
 * Beta, joins two players holding one each, and runs commands as them. It then checks the return
 * code (1 accepted, 0 refused), the techniques each player holds and the lines the host showed.
 * Trading stays off until enableTrading edits the config and reloads the host, so the refusal test
 * checks the disabled message before calling it.
 */
package com.SELMEVIK.techniquegacha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /trade technique between two online players. */
class TradeJobsTest extends HostTestBase {
    ServerPlayer first;
    ServerPlayer second;

    /** Two online players holding Alpha and Beta. */
    private void players(String prefix) throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON", "Beta,1,GODLY");
        // The prefix keeps player names apart between tests, e.g. Swap1 and Swap2 here versus
        // Reject1 and Reject2.
        first = test.join(prefix + "1");
        second = test.join(prefix + "2");
        TechniqueManager.setTechniqueForPlayer(test.host.server(), first.m_20148_(), "Alpha", true);
        TechniqueManager.setTechniqueForPlayer(test.host.server(), second.m_20148_(), "Beta", true);
    }

    private void enableTrading() {
        test.editConfig(config -> config.set(List.of("EXPERIMENTAL - Technique Trading", "enabled"), true));
        test.host.reload();
    }

    private String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    @Test
    void requestThenAcceptSwapsTheTwoTechniques() throws Exception {
        players("Swap");
        enableTrading();
        // The request alone swaps nothing; the target is told in chat how to accept.
        assertEquals(1, test.host.run(name(first), "/trade technique " + name(second)));
        assertTrue(test.shownContains("chat " + name(second) + ": Use /trade technique accept " + name(first)));
        assertEquals(1, test.host.run(name(second), "/trade technique accept " + name(first)));

        assertEquals("Beta", TechniqueManager.getCurrentTechnique(first));
        assertEquals("Alpha", TechniqueManager.getCurrentTechnique(second));
        assertTrue(test.shownContains("console: " + name(first) + " Traded Alpha For Beta From " + name(second) + "!"));
        // A new request right after a completed trade hits the one-day success cooldown.
        assertEquals(0, test.host.run(name(first), "/trade technique " + name(second)));
        assertTrue(test.shownContains("You are on a successful-trade cooldown for 1d."));
    }

    @Test
    void rejectDisabledTradingAndCooldownsAreRefusedWithTheirMessages() throws Exception {
        players("Reject");
        assertEquals(0, test.host.run(name(first), "/trade technique " + name(second)));
        assertTrue(test.shownContains("Experimental technique trading is disabled on this server."));

        enableTrading();
        // Nobody is a valid name, but no such player has joined, so the request is refused.
        assertEquals(0, test.host.run(name(first), "/trade technique Nobody"));
        assertTrue(test.shownContains("chat " + name(first) + ": Only online players can use technique trading."));
        // The return value is left unchecked; this request only sets up the rejection below.
        test.host.run(name(first), "/trade technique " + name(second));
        assertEquals(1, test.host.run(name(second), "/trade technique reject " + name(first)));
        assertTrue(test.shownContains("chat " + name(first) + ": [Technique Trade] " + name(second) + " rejected your technique trade request."));
        // The rejection removed the request, so accepting it now finds none.
        assertEquals(0, test.host.run(name(second), "/trade technique accept " + name(first)));
        assertTrue(test.shownContains("No active technique trade request from " + name(first) + "."));
        assertEquals("Alpha", TechniqueManager.getCurrentTechnique(first));

        // The rejected request still starts the one-minute wait between requests.
        assertEquals(0, test.host.run(name(first), "/trade technique " + name(second)));
        assertTrue(test.shownContains("You must wait 1m before sending another technique trade request."));
    }
}
