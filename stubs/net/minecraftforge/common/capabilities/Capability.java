package net.minecraftforge.common.capabilities;

/** Stand-in for Forge's Capability: a kind of data other mods attach to entities. */
public class Capability<T> {
}
