package net.minecraft.server.packs.resources;

/** Stand-in for Minecraft's ResourceManagerReloadListener: told when /reload runs. */
public interface ResourceManagerReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager resourceManager);
}
