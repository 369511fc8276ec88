package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Forge's IForgeRegistry: values by their namespaced id. */
public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    /** The value registered under the id, or null. */
    V getValue(ResourceLocation key);
}
