package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import standin.GameHost;

/**
 * Stand-in for Minecraft's server, reduced to what the mod reaches: a world folder, the player
 * list, the command tree, the console, and ticks that run scheduled tasks.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final ServerLevel overworld = new ServerLevel(this);
    private final List<TickTask> scheduled = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** sendSystemMessage: a line on the server console. */
    public void m_213846_(Component message) {
        GameHost.show("console: " + message.getString());
    }

    /** tell: schedules a task for the tick it names. */
    public void m_6937_(TickTask task) {
        scheduled.add(task);
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** One server tick: the count goes up, due tasks run, online players' play time grows. */
    public void tick() {
        tickCount++;
        List<TickTask> due = scheduled.stream().filter(task -> task.getTick() <= tickCount).toList();
        scheduled.removeAll(due);
        due.forEach(TickTask::run);
        playerList.m_11314_().forEach(player -> player.m_8951_().increment(1));
    }
}
