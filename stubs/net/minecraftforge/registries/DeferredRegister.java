package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Stand-in for Forge's DeferredRegister: entries created and registered when RegisterEvent is posted. */
public final class DeferredRegister<T> {
    private record Entry<T>(Supplier<? extends T> supplier, RegistryObject<T> object) {
    }

    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<ResourceLocation, Entry<T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = new ResourceLocation(modId, name);
        RegistryObject<I> object = new RegistryObject<>(id.toString());
        // A repeated name silently replaces the earlier entry, whereas Forge throws.
        entries.put(id, new Entry<>(supplier, (RegistryObject<T>) object));
        return object;
    }

    public void register(IEventBus bus) {
        bus.register(this);
    }

    @SubscribeEvent
    public void onRegister(RegisterEvent event) {
        // Runs on every RegisterEvent, while Forge acts only on its own registry's event.
        entries.forEach((id, entry) -> {
            T value = entry.supplier().get();
            registry.register(id, value);
            entry.object().set(value);
        });
    }
}
