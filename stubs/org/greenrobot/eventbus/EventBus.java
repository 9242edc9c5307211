// Stand-in for org.greenrobot.eventbus.EventBus as the camera SDK calls it (EventBus.a().d(...), members that the
// served org.greenrobot:eventbus lacks). Delivers each posted event, on the posting thread, to the public
// one-argument onEvent methods of the registered subscribers that take the event's type.
package org.greenrobot.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {

    private static final EventBus s_default = new EventBus();

    private final List<Object> m_subscribers = new ArrayList<>();

    /**
     * The default bus.
     */
    public static EventBus a() {
        return s_default;
    }

    public void register(Object subscriber) {
        synchronized (m_subscribers) {
            if (!m_subscribers.contains(subscriber)) {
                m_subscribers.add(subscriber);
            }
        }
    }

    public void unregister(Object subscriber) {
        synchronized (m_subscribers) {
            m_subscribers.remove(subscriber);
        }
    }

    /**
     * Posts the event to the registered subscribers.
     */
    public void d(Object event) {
        List<Object> subscribers;
        synchronized (m_subscribers) {
            subscribers = new ArrayList<>(m_subscribers);
        }
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                if ("onEvent".equals(method.getName()) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }
}
