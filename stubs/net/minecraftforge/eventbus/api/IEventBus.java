package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's IEventBus. */
public interface IEventBus {
    /**
     * A Class registers its static @SubscribeEvent methods; any other object registers its
     * instance @SubscribeEvent methods.
     */
    void register(Object target);

    /** Calls every listener whose parameter type the event is an instance of, in order. */
    boolean post(Event event);
}
