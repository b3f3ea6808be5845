/*
 * Wraps one greenrobot EventBus so BLE code can post events and register subscribers through a
 * shared instance, logging failures of registration or unregistration instead of throwing them.
 */
package com.tallavik.android.nabu.ble;

import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

public class EventBusWrapper {
    /**
     * Created eagerly when the class loads and returned by getInstance, though the public
     * constructor still lets callers build extra wrappers, each with its own separate bus.
     */
    private static EventBusWrapper instance = new EventBusWrapper();
    EventBus eventBus;

    public EventBusWrapper() {
        eventBus =
                EventBus.builder().build();
    }

    public static EventBusWrapper getInstance() {
        return instance;
    }


    public void postEvent(Object object) {
        eventBus.post(object);
    }

    public void register(Object object) {
        // Exceptions from the bus, such as for an object without subscriber methods, are caught
        // and only logged, so the caller gets no sign that registration failed.
        try {
            eventBus.register(object);
        } catch (Exception e) {
            Logger.d("Event But registration failed: " + e.getMessage());
        }

    }

    public void registerWithPriority(Object object, int p) {
        try {
            eventBus.register(object, p);
        } catch (Exception e) {
            Logger.d("Event But registration failed: " + e.getMessage());
        }

    }

    public void unregister(Object object) {
        try {
            eventBus.unregister(object);
        } catch (Exception e) {
            Logger.d("Event But registration failed: " + e.getMessage());
        }
    }
}
