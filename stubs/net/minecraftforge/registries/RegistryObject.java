package net.minecraftforge.registries;

/** Stand-in for Forge's RegistryObject: a value that exists once RegisterEvent has run. */
public final class RegistryObject<T> {
    private final String id;
    private T value;

    RegistryObject(String id) {
        this.id = id;
    }

    void set(T value) {
        this.value = value;
    }

    public T get() {
        // Forge throws NullPointerException here, not IllegalStateException.
        if (value == null) {
            throw new IllegalStateException("Registry object not present: " + id);
        }
        return value;
    }
}
