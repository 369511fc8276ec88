package com.SELMEVIK.techniquegacha;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import standin.GameHost;

/** Starts the mod and a server on a world folder through the stand-in host, as the example does. */
final class TestHost implements AutoCloseable {
    final GameHost host;
    final Path world;
    /** Every line the game showed: chat, console, titles, sounds. */
    final List<String> shown = new ArrayList<>();
    /** Each /cursedfate command line the mod ran, without the command name. */
    final List<String> cursedFate = new ArrayList<>();

    TestHost(Path world) throws Exception {
        this.world = world;
        // Set before start so that lines shown while the server starts are captured too.
        GameHost.display = shown::add;
        host = GameHost.start(TechniqueGacha.class, world);
        // Stands in for the cursedfate mod's command, recording what the mod asks of it.
        ArgumentBuilder<CommandSourceStack, ?> words = null;
        // Builds the word arguments w1 to w5, innermost first, so /cursedfate accepts one to five
        // words and runs at every depth.
        for (int depth = 5; depth >= 1; depth--) {
            RequiredArgumentBuilder<CommandSourceStack, String> node = Commands.m_82129_("w" + depth, word -> word);
            // A copy of depth for the lambda, since depth itself changes.
            int last = depth;
            node.executes(context -> {
                StringBuilder line = new StringBuilder();
                // Rejoins the words with single spaces, e.g. "SetTechnique Alpha Roller1".
                for (int i = 1; i <= last; i++) line.append(i > 1 ? " " : "").append(context.getArgument("w" + i, String.class));
                cursedFate.add(line.toString());
                return 1;
            });
            // Each shallower node wraps the chain built so far.
            words = words == null ? node : node.then(words);
        }
        host.server().m_129892_().getDispatcher().register(Commands.m_82127_("cursedfate").then(words));
    }

    Path configFile() {
        return world.resolve("serverconfig/techniquegacha-server.toml");
    }

    /** Edits the server config file, as an admin would, without reloading it. */
    void editConfig(Consumer<CommentedConfig> edit) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(configFile(), TomlFormat.instance()).sync().build()) {
            config.load();
            edit.accept(config);
            config.save();
        }
    }

    static List<String> path(CapsuleType type, String... keys) {
        // Sections are named after the display name plus " Settings", e.g. "Awakening Capsule
        // Settings".
        List<String> path = new ArrayList<>(List.of(type.getDisplayName() + " Settings"));
        path.addAll(List.of(keys));
        return path;
    }

    /** Sets the capsule's technique list in the file and reloads it. */
    void pool(CapsuleType type, String... lines) {
        editConfig(config -> config.set(path(type, "Technique Pool", "techniqueList"), List.of(lines)));
        host.reload();
    }

    ServerPlayer join(String name) throws Exception {
        return host.join(name);
    }

    static Item capsule(CapsuleType type) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("techniquegacha", type.getConfigKey() + "_capsule"));
    }

    int capsulesHeld(ServerPlayer player) {
        // Only the main hand is counted.
        return player.m_21120_(InteractionHand.MAIN_HAND).getCount();
    }

    /** Gives one capsule, right-clicks it on the client and lets the spin run to its end. */
    void roll(String name, CapsuleType type) {
        host.give(name, capsule(type), 1);
        host.use(name);
        // 150 ticks outlast the 120-tick spin.
        host.tick(150);
    }

    boolean shownContains(String text) {
        return shown.stream().anyMatch(line -> line.contains(text));
    }

    String report() throws Exception {
        return Files.readString(world.resolve("techniquegacha_player_techniques.json"));
    }

    @Override
    public void close() throws Exception {
        // Ticks first so a spin still running finishes before the server stops.
        host.tick(150);
        host.stop();
        // Restores printing so a host started outside a test prints again.
        GameHost.display = System.out::println;
    }
}
