package standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stand-in for what Forge and Minecraft do around the mod, shared by the example and the tests:
 * loads the mod, runs a server on a world folder, lets players join and leave, and lets the one
 * local client play as one of them. What the game would show a person goes to {@link #display}.
 */
public final class GameHost {
    /** Where chat, console lines, titles and sounds go; the example prints them. */
    public static Consumer<String> display = System.out::println;
    private static boolean modLoaded;

    private final MinecraftServer server;
    private final List<ResourceManagerReloadListener> reloadListeners;
    private final Level clientLevel = new Level(true);

    public static void show(String line) {
        display.accept(line);
    }

    /**
     * Loads the mod once, as Forge does: constructs the @Mod class, registers each
     * @Mod.EventBusSubscriber class of its package on the bus it names, then posts RegisterEvent.
     */
    public static synchronized void loadMod(Class<?> modClass) throws Exception {
        if (modLoaded) return;
        ModLoadingContext.get().setActiveModId(modClass.getAnnotation(Mod.class).value());
        modClass.getConstructor().newInstance();
        Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path root = Files.isDirectory(location) ? location : FileSystems.newFileSystem(location).getPath("/");
        String packagePath = modClass.getPackageName().replace('.', '/');
        try (Stream<Path> files = Files.walk(root.resolve(packagePath))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, modClass.getClassLoader());
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null) continue;
                // The annotation's Dist list is ignored here; Forge skips a class not meant for
                // the running side.
                IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD
                    ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS;
                bus.register(type);
            }
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent());
        modLoaded = true;
    }

    private GameHost(MinecraftServer server, List<ResourceManagerReloadListener> reloadListeners) {
        this.server = server;
        this.reloadListeners = reloadListeners;
    }

    /**
     * Starts a server on the world folder: loads the server configs from serverconfig/, then
     * builds the command tree and collects the reload listeners.
     */
    public static GameHost start(Class<?> modClass, Path worldDir) throws Exception {
        loadMod(modClass);
        MinecraftServer server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.m_129843_(new LevelResource("serverconfig")));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        AddReloadListenerEvent reloadEvent = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reloadEvent);
        return new GameHost(server, reloadEvent.getListeners());
    }

    public MinecraftServer server() {
        return server;
    }

    /** The online player with that name. */
    public ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A player joins with an offline-mode profile; saved data is read back first. */
    public ServerPlayer join(String name) throws IOException {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, new GameProfile(id, name));
        server.m_129927_().add(player.m_36316_());
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The player leaves: the logout event is posted, then the player is saved and removed. */
    public void leave(String name) throws IOException {
        ServerPlayer player = player(name);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.m_20148_().equals(player.m_20148_())) {
            Minecraft.m_91087_().f_91074_ = null;
        }
    }

    public void op(String name) {
        server.m_6846_().op(player(name).m_36316_());
    }

    /** Puts a stack of the registered item in the player's main hand. */
    public void give(String name, Item item, int count) {
        player(name).setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    /**
     * The local client plays as the player and right-clicks what the player holds in the main
     * hand. Returns false when the hand is empty.
     */
    public boolean use(String name) {
        ServerPlayer player = player(name);
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || !client.f_91074_.m_20148_().equals(player.m_20148_())) {
            client.f_91074_ = new LocalPlayer(player.m_36316_());
        }
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        client.f_91074_.setItemInHand(InteractionHand.MAIN_HAND, stack);
        if (stack.m_41720_() == null) return false;
        // Only the client side's use runs here; the game also runs the item's use on the server.
        stack.m_41720_().m_7203_(clientLevel, client.f_91074_, InteractionHand.MAIN_HAND);
        return true;
    }

    /** Runs server ticks and client ticks, one of each at a time. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // No ServerTickEvent is posted here; Forge posts one at the start and end of each
            // server tick.
            server.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Draws one frame of the GUI over a plain backdrop where the world would be. */
    public BufferedImage render() {
        var window = Minecraft.m_91087_().m_91268_();
        BufferedImage image = new BufferedImage(window.m_85445_(), window.m_85446_(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        graphics.m_280509_(0, 0, image.getWidth(), image.getHeight(), 0xFF6F8FAF);
        // Only Post is posted, with a partial tick of zero; the game also posts Pre and draws its
        // own HUD first.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, 0.0F));
        return image;
    }

    /** Runs a chat command line, such as "/trade technique Bob", as the player. */
    public int run(String name, String commandLine) {
        ServerPlayer player = player(name);
        return server.m_129892_().m_230957_(player.m_20203_(), commandLine);
    }

    /** What /reload does here: every reload listener is told. */
    public void reload() {
        ResourceManager resources = new ResourceManager() { };
        reloadListeners.forEach(listener -> listener.m_6213_(resources));
    }

    /** Posts the stopping event, then saves and removes every player, and ends the server. */
    public void stop() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            leave(player.m_36316_().getName());
        }
        ServerLifecycleHooks.handleServerStopped(server);
    }
}
