/*
 * Mod entry point. The constructor registers one capsule item per CapsuleType, then the config and
 * the network channel, and then subscribes this instance to Forge's event bus. From then on, the
 * handlers below wire in the trade commands and a config reload listener. They also sync technique
 * stages on login, clear any roll in progress on logout, and reset trade requests when the server
 * stops.
 */
package com.SELMEVIK.techniquegacha;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

@Mod(TechniqueGacha.MOD_ID)
public class TechniqueGacha {
    public static final String MOD_ID = "techniquegacha";

    /**
     * The entries are only queued here; the items are created once the register is attached to the
     * mod event bus below.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    public TechniqueGacha() {
        // One capsule item per type: sorcerer_capsule, curse_capsule and awakening_capsule.
        for (CapsuleType capsuleType : CapsuleType.values()) {
            // The supplier is called later by the registry, so each lambda captures its own
            // capsuleType from the loop.
            ITEMS.register(capsuleType.getConfigKey() + "_capsule",
                () -> new TechniqueCapsuleItem(new Item.Properties(), capsuleType));
        }
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        TechniqueGachaConfig.register();
        GachaNetwork.register();
        // Registering the instance, not the class, is what lets the non-static @SubscribeEvent
        // methods below receive events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        TechniqueTradeManager.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new TechniqueGachaConfigReloader());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The instanceof check limits syncing to server-side players.
            TechniqueManager.syncTechniqueStages(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TechniqueManager.clearRollState(player);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clearing pending trade requests here keeps them from carrying over into the next server
        // start in the same JVM.
        TechniqueTradeManager.resetRequests();
    }
}
