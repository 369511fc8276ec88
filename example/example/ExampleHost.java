/*
 * Runs a command-driven session against a GameHost started on a world folder. Input lines are read
 * one at a time; blank lines and lines starting with '#' are skipped, and each other line is
 * echoed and handed to runLine. A RuntimeException from a command is printed and the session goes
 * on. The "stop" command stops the host and ends main at once; end of input stops the host after
 * the loop.
 */
package example;

import com.SELMEVIK.techniquegacha.TechniqueGacha;
import com.SELMEVIK.techniquegacha.TechniqueManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.darkhax.gamestages.GameStageHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import standin.GameHost;

/**
 * Example host: loads the mod through the stand-in loader, starts a server on a world folder (the
 * first argument, or a new temporary folder) and runs one command a line from standard input.
 * Everything the game would show a person is printed as it happens.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // The created folder name starts with "techniquegacha-world" plus a unique suffix, so each
        // run without an argument starts on an empty world.
        Path world = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("techniquegacha-world");
        System.out.println("world: " + world.toAbsolutePath());
        GameHost host = GameHost.start(TechniqueGacha.class, world);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // readLine returns null at end of input, which ends the loop and falls through to
        // host.stop().
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // The '#' test runs on the untrimmed line, so only a '#' in the first column marks a
            // comment; an indented "#" line is treated as a command and fails as unknown.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // A false result means "stop" has already stopped the host, so main returns here
                // rather than reaching the second stop after the loop.
                if (!runLine(host, line.trim())) return;
            } catch (RuntimeException exception) {
                // Only unchecked exceptions are caught, such as a missing argument
                // (ArrayIndexOutOfBoundsException) or a bad number; checked ones from runLine,
                // such as an IOException from ImageIO, end main.
                System.out.println("error: " + exception.getMessage());
            }
        }
        host.stop();
    }

    /** Runs one line; returns false after stop. */
    private static boolean runLine(GameHost host, String line) throws Exception {
        // The caller has trimmed the line, so splitting on runs of spaces puts the command in
        // words[0].
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> host.join(words[1]);
            case "leave" -> host.leave(words[1]);
            case "op" -> host.op(words[1]);
            case "stage" -> GameStageHelper.addStage(host.player(words[1]), words[2]);
            case "give" -> {
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(words[2]));
                if (item == null) throw new IllegalArgumentException("unknown item " + words[2]);
                // The count is optional: "give Steve techniquegacha:curse_capsule 3" gives 3, and
                // without the fourth word 1 is given.
                host.give(words[1], item, words.length > 3 ? Integer.parseInt(words[3]) : 1);
            }
            case "use" -> {
                if (!host.use(words[1])) System.out.println(words[1] + " holds nothing");
            }
            case "tick" -> host.tick(Integer.parseInt(words[1]));
            case "shot" -> {
                ImageIO.write(host.render(), "png", Path.of(words[1]).toFile());
                System.out.println("saved " + words[1]);
            }
            // The command is everything from the first '/', so "run Steve /trade x" passes "/trade
            // x". A line with no '/' makes indexOf return -1, and substring then throws, which is
            // reported as an error.
            case "run" -> host.run(words[1], line.substring(line.indexOf('/')));
            case "reload" -> host.reload();
            case "set" -> {
                // The name is looked up and its id taken; an empty result fails with "no profile
                // for", so a player who never joined cannot be set.
                UUID id = host.server().m_129927_().get(words[1])
                    .orElseThrow(() -> new IllegalArgumentException("no profile for " + words[1])).getId();
                TechniqueManager.TechniqueUpdateResult result =
                    TechniqueManager.setTechniqueForPlayer(host.server(), id, words[2], true);
                // On success this prints, for example, "Steve (offline): None -> Alpha". Otherwise
                // it prints the result's error message.
                System.out.println(result.updated()
                    ? words[1] + (result.online() ? " (online)" : " (offline)") + ": "
                        + result.previousTechnique() + " -> " + result.newTechnique()
                    : "not set: " + result.errorMessage());
            }
            case "stop" -> {
                host.stop();
                return false;
            }
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        }
        return true;
    }
}
