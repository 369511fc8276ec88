package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** Stand-in for Minecraft's Entity: an id, a position and Forge's persistent data. */
public class Entity {
    private final UUID uuid;
    private CompoundTag persistentData = new CompoundTag();
    private double x;
    private double y;
    private double z;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getName */
    public Component m_7755_() {
        // Gives the UUID here; Minecraft gives the custom name or the type name.
        return Component.m_237113_(uuid.toString());
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** Forge's persistent data, saved with the entity under "ForgeData". */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** saveWithoutId: writes the entity's data into the tag and returns it. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("ForgeData", persistentData);
        return tag;
    }

    /** Reads back what m_20240_ wrote. */
    public void load(CompoundTag tag) {
        persistentData = tag.m_128469_("ForgeData");
    }

    /** No capabilities are attached here: no other mod is loaded to attach one. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Object side) {
        return LazyOptional.empty();
    }
}
