package com.connection.util;

/**
 * A set of bit flags that several threads may change; every change holds the lock.
 */
public class BitFlags {
    private final Object lock = new Object();
    private long flags;

    protected Object getLock() {
        return lock;
    }

    public void addFlags(long mask) {
        synchronized (lock) {
            flags |= mask;
        }
    }

    /**
     * @return true when every bit of the mask is set
     */
    public boolean hasFlags(long mask) {
        synchronized (lock) {
            return (flags & mask) == mask;
        }
    }

    /**
     * @return true when no bit is set
     */
    public boolean isEmpty() {
        synchronized (lock) {
            return flags == 0;
        }
    }

    /**
     * Sets the mask unless all of its bits are set already.
     * @return true if the flags changed
     */
    public boolean addIfAbsent(long mask) {
        synchronized (lock) {
            if ((flags & mask) == mask) {
                return false;
            }
            flags |= mask;
            return true;
        }
    }

    /**
     * Clears the bits of the mask that are set.
     * @return true if any of them was set
     */
    public boolean removeIfPresent(long mask) {
        synchronized (lock) {
            boolean present = (flags & mask) != 0;
            flags &= ~mask;
            return present;
        }
    }
}
