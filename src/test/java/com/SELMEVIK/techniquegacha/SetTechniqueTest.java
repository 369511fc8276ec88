/*
 * Tests setTechniqueForPlayer for an online player, an offline player, an unknown technique and an
 * unknown player id. For an online player the change is applied live and the matching stage
 * granted. For an offline player the playerdata file is rewritten and read back on the next join.
 * Failures are returned as an error message rather than thrown.
 */
package com.SELMEVIK.techniquegacha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import net.darkhax.gamestages.GameStageHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** setTechniqueForPlayer, as another mod or an admin tool calls it. */
class SetTechniqueTest extends HostTestBase {
    @Test
    void setsOnlinePlayersLiveAndRewritesAnOfflinePlayersData() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON", "Beta,1,RARE");
        MinecraftServer server = test.host.server();
        ServerPlayer player = test.join("Setter1");
        UUID id = player.m_20148_();

        // The lowercase "alpha" resolves to the pool's "Alpha". The result reports the player as
        // online, with the earlier technique "None".
        TechniqueManager.TechniqueUpdateResult online = TechniqueManager.setTechniqueForPlayer(server, id, "alpha", true);
        assertTrue(online.updated() && online.online());
        assertEquals("None", online.previousTechnique());
        assertEquals("Alpha", TechniqueManager.getCurrentTechnique(player));
        assertTrue(GameStageHelper.hasStage(player, "Alpha"));

        test.host.leave("Setter1");
        // Once the player has left, the same call takes the offline path. The file gets the new
        // technique under the cursedfate capability's "Technique" key, and the result's
        // previousTechnique is the Alpha set above.
        TechniqueManager.TechniqueUpdateResult offline = TechniqueManager.setTechniqueForPlayer(server, id, "Beta", true);
        assertTrue(offline.updated());
        assertFalse(offline.online());
        assertEquals("Alpha", offline.previousTechnique());
        try (InputStream input = Files.newInputStream(world.resolve("playerdata/" + id + ".dat"))) {
            CompoundTag saved = NbtIo.m_128939_(input);
            assertEquals("Beta", saved.m_128469_("ForgeCaps").m_128469_("cursedfate:player_variables").m_128461_("Technique"));
        }
        // Rejoining loads the rewritten file, so the live player now has Beta.
        assertEquals("Beta", TechniqueManager.getCurrentTechnique(test.join("Setter1")));

        // An unknown technique is refused before any player lookup.
        assertEquals("Unknown technique: Gamma", TechniqueManager.setTechniqueForPlayer(server, id, "Gamma", true).errorMessage());
        UUID stranger = UUID.randomUUID();
        // A random id has no playerdata file, and the error names that id.
        assertEquals("No player data file found for " + stranger + ".",
            TechniqueManager.setTechniqueForPlayer(server, stranger, "Beta", true).errorMessage());
    }
}
