package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for Forge's ForgeRegistries: the item registry. */
public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new MapRegistry<>();

    private ForgeRegistries() {
    }

    private static final class MapRegistry<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> values = new HashMap<>();

        @Override
        public void register(ResourceLocation key, V value) {
            if (values.putIfAbsent(key, value) != null) {
                throw new IllegalStateException("Duplicate registration " + key);
            }
        }

        @Override
        public V getValue(ResourceLocation key) {
            // An unknown id gives null here, while Forge's item registry gives its default value,
            // air.
            return values.get(key);
        }
    }
}
