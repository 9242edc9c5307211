package com.ib.util;

/**
 * A task that carries a name, so logs and thread dumps can tell the tasks apart.
 */
public abstract class NamedRunnable implements Runnable {
    private final String m_name;

    public NamedRunnable(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
