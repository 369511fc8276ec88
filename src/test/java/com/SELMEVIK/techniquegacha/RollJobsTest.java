/*
 * Tests the roll flow through the host. A capsule is given and used, the spin runs to its end, and
 * the result is checked in the player's technique, the capsule count, the cursedfate commands
 * recorded by TestHost, the JSON report and the saved player file. Each test covers one rule:
 * gamestage gating, per-technique owner caps counted across offline players, legendary pity, trait
 * rolls, the overlay's timing, and login and logout handling.
 */
package com.SELMEVIK.techniquegacha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import net.darkhax.gamestages.GameStageHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Rolling capsules: request, spin, finish, and the rules a roll goes through. */
class RollJobsTest extends HostTestBase {
    @Test
    void rollingACapsuleSetsThePersistedTechniqueUsesTheCapsuleAndReportsThePlayer() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON");
        ServerPlayer player = test.join("Roller1");
        test.roll("Roller1", CapsuleType.AWAKENING);

        assertEquals("Alpha", TechniqueManager.getCurrentTechnique(player));
        assertEquals(0, test.capsulesHeld(player));
        // TestHost's fake cursedfate command records the arguments after the command name, so this
        // is the mod running "cursedfate SetTechnique Alpha Roller1".
        assertTrue(test.cursedFate.contains("SetTechnique Alpha Roller1"));
        assertTrue(test.report().contains("\"player\": \"Roller1\""));
        assertTrue(test.report().contains("\"technique\": \"Alpha\""));

        // Leaving makes the server save the player, so the file read below holds the persisted
        // technique under ForgeData.
        test.host.leave("Roller1");
        try (InputStream input = Files.newInputStream(world.resolve("playerdata/" + player.m_20148_() + ".dat"))) {
            CompoundTag saved = NbtIo.m_128939_(input);
            assertEquals("Alpha", saved.m_128469_("ForgeData").m_128461_("techniquegacha.current_technique"));
        }
    }

    @Test
    void aCapsuleWhoseStageIsMissingIsRefusedAndKept() throws Exception {
        test.pool(CapsuleType.SORCERER, "Alpha,1,COMMON");
        ServerPlayer player = test.join("Staged1");
        test.roll("Staged1", CapsuleType.SORCERER);
        assertTrue(test.shownContains("chat Staged1: You need the 'sorcerer' gamestage to use this capsule."));
        // A refused roll keeps the capsule, and no technique is set.
        assertEquals(1, test.capsulesHeld(player));
        assertEquals("None", TechniqueManager.getCurrentTechnique(player));

        GameStageHelper.addStage(player, "sorcerer");
        test.host.use("Staged1");
        test.host.tick(150);
        assertEquals("Alpha", TechniqueManager.getCurrentTechnique(player));
        assertEquals(0, test.capsulesHeld(player));
    }

    @Test
    void ownerLimitsCountOfflinePlayersAndRefuseWhenEveryEntryIsCapped() throws Exception {
        // The fourth field caps owners at 1, and the owner keeps counting after logging out.
        test.pool(CapsuleType.AWAKENING, "Capped,1,COMMON,1", "Free,1,COMMON");
        ServerPlayer owner = test.join("Owner1");
        TechniqueManager.setTechniqueForPlayer(test.host.server(), owner.m_20148_(), "Capped", true);
        test.host.leave("Owner1");

        ServerPlayer roller = test.join("Capless1");
        List<TechniqueManager.RollPreviewEntry> preview = TechniqueManager.getRollPreviewForPlayer(roller, CapsuleType.AWAKENING);
        // Preview order here puts Free (100%, 0 owners) before the capped Capped (0%, 1 owner).
        assertEquals(List.of("Free:100.0:0", "Capped:0.0:1"),
            preview.stream().map(entry -> entry.id() + ":" + entry.chancePercent() + ":" + entry.currentOwners()).toList());
        test.roll("Capless1", CapsuleType.AWAKENING);
        assertEquals("Free", TechniqueManager.getCurrentTechnique(roller));

        // With only the capped entry left, nothing can be rolled: the capsule stays in hand and
        // the earlier Free technique is kept.
        test.pool(CapsuleType.AWAKENING, "Capped,1,COMMON,1");
        test.roll("Capless1", CapsuleType.AWAKENING);
        assertTrue(test.shownContains("chat Capless1: No techniques are currently available to roll."));
        assertEquals(1, test.capsulesHeld(roller));
        assertEquals("Free", TechniqueManager.getCurrentTechnique(roller));
    }

    @Test
    void afterTheConfiguredRollsWithoutALegendaryTheNextRollIsLegendary() throws Exception {
        // With requiredSpins at 2 and weights of 1000000 to 1, the first two rolls give Plain,
        // leaving a pity count of 2. The third roll must be Crown, after which the count resets to
        // 0 and the legendary title and broadcast are shown.
        test.editConfig(config -> config.set(TestHost.path(CapsuleType.AWAKENING, "Pity System", "Legendary", "requiredSpins"), 2));
        test.pool(CapsuleType.AWAKENING, "Plain,1000000,COMMON", "Crown,1,LEGENDARY");
        ServerPlayer player = test.join("Pity1");
        test.roll("Pity1", CapsuleType.AWAKENING);
        test.roll("Pity1", CapsuleType.AWAKENING);
        assertEquals("Plain", TechniqueManager.getCurrentTechnique(player));
        assertEquals(2, TechniqueManager.getLegendaryPity(player, CapsuleType.AWAKENING));

        test.roll("Pity1", CapsuleType.AWAKENING);
        assertEquals("Crown", TechniqueManager.getCurrentTechnique(player));
        assertEquals(0, TechniqueManager.getLegendaryPity(player, CapsuleType.AWAKENING));
        assertTrue(test.shownContains("title Pity1: LEGENDARY AWAKENING!"));
        assertTrue(test.shownContains("Pity1 has awakened Crown!"));
    }

    @Test
    void aCertainTraitRollAppliesATraitFromThePoolAndDisabledRollsSpinNoTrait() throws Exception {
        test.editConfig(config -> {
            // A 100% chance with a one-entry pool makes the trait certain to be SixEyes.
            config.set(TestHost.path(CapsuleType.AWAKENING, "Trait Roll", "traitChancePercent"), 100.0D);
            config.set(TestHost.path(CapsuleType.AWAKENING, "Trait Roll", "traitPool"), List.of("SixEyes"));
        });
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON");
        ServerPlayer player = test.join("Trait1");
        test.roll("Trait1", CapsuleType.AWAKENING);
        assertEquals("SixEyes", TechniqueManager.getCurrentTrait(player));
        assertTrue(test.cursedFate.contains("SetTrait SixEyes Trait1"));

        // The flag is only applied once reloaded. After that, a roll sends only the technique and
        // mastery commands, and the earlier trait stays.
        test.editConfig(config -> config.set(TestHost.path(CapsuleType.AWAKENING, "Trait Roll", "enabled"), false));
        test.host.reload();
        test.cursedFate.clear();
        test.roll("Trait1", CapsuleType.AWAKENING);
        assertEquals(List.of("SetTechnique Alpha Trait1", "SetMastery Points Innate 0 Trait1"), test.cursedFate);
        assertEquals("SixEyes", TechniqueManager.getCurrentTrait(player));
    }

    @Test
    void theOverlaySpinsFromTheDecodedPacketAndReportsItsEndExactlyOnce() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON");
        test.join("Spin1");
        test.host.give("Spin1", TestHost.capsule(CapsuleType.AWAKENING), 1);
        test.host.use("Spin1");
        test.host.tick(60);
        BufferedImage frame = test.host.render();
        // At 60 ticks the overlay is expected to be drawn over the centre pixel, so the pixel
        // differs from the empty-screen colour compared at the end.
        assertNotEquals(0xFF6F8FAF, frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2));
        test.host.tick(59);
        // After 119 ticks in total the spin has not yet reported its end, so no command has run
        // yet.
        assertTrue(test.cursedFate.isEmpty());

        test.host.tick(1);
        // Tick 120 is when the finish is reported and the technique set, once. The 200 further
        // ticks check it is not reported again and that the overlay is gone.
        assertEquals(1, test.cursedFate.stream().filter(line -> line.startsWith("SetTechnique")).count());
        test.host.tick(200);
        assertEquals(1, test.cursedFate.stream().filter(line -> line.startsWith("SetTechnique")).count());
        frame = test.host.render();
        assertEquals(0xFF6F8FAF, frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    @Test
    void loginSyncsTechniqueStagesAndLogoutClearsARollInProgress() throws Exception {
        test.pool(CapsuleType.AWAKENING, "Alpha,1,COMMON", "Beta,1,COMMON");
        ServerPlayer player = test.join("Login1");
        TechniqueManager.setTechniqueForPlayer(test.host.server(), player.m_20148_(), "Alpha", true);
        GameStageHelper.addStage(player, "Beta");
        test.host.leave("Login1");
        player = test.join("Login1");
        // Login syncs stages with the stored technique: the stage for Alpha is granted, and the
        // stage Beta, also a pool technique but not held, is removed.
        assertTrue(GameStageHelper.hasStage(player, "Alpha"));
        assertFalse(GameStageHelper.hasStage(player, "Beta"));

        test.host.give("Login1", TestHost.capsule(CapsuleType.AWAKENING), 2);
        test.host.use("Login1");
        assertTrue(TechniqueManager.isRolling(player));
        test.host.leave("Login1");
        player = test.join("Login1");
        // Leaving while a roll is in progress clears the rolling flag, so it is not set after the
        // rejoin.
        assertFalse(TechniqueManager.isRolling(player));
        test.host.give("Login1", TestHost.capsule(CapsuleType.AWAKENING), 1);
        test.host.use("Login1");
        assertEquals(0, test.capsulesHeld(player));
    }
}
