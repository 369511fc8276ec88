package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespaced id such as techniquegacha:main. */
public record ResourceLocation(String namespace, String path) {
    public ResourceLocation(String id) {
        this(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft",
            id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
