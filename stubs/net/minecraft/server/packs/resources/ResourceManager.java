package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManager: the data packs a reload reads; none are read here. */
public interface ResourceManager {
}
