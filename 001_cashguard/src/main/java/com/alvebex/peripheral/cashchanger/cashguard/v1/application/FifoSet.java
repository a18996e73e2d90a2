package com.alvebex.peripheral.cashchanger.cashguard.v1.application;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple FIFO set.
 *
 * @param <E> the type of elements in the FIFO set.
 */
public class FifoSet<E> {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final int DEFAULT_CAPACITY = 100;
    /**
     * The deque keeps the order and the set gives fast lookups. Both must always hold the same
     * elements, so every method changes them together under the instance lock.
     */
    private final int capacity;
    private final ConcurrentLinkedDeque<E> deque;
    private final HashSet<E> set;

    /**
     * Creates a FIFO set with the given capacity.
     *
     * @param capacity the maximum number of elements, must be greater than 0.
     */
    public FifoSet(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Capacity must be greater than 0.");
        }
        this.capacity = capacity;
        this.deque = new ConcurrentLinkedDeque<>();
        this.set = new HashSet<>();
    }

    /**
     * Default constructor, default capacity 100
     */
    public FifoSet() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Adds the element to the FIFO set. If the set is at capacity, the oldest element is removed.
     *
     * @param element the element to add.
     */
    public synchronized void add(E element) {
        LOG.debug("Adding element: {}", element);
        // Re-adding an existing element moves it to the newest position and never evicts. With
        // capacity 2 and [a, b], adding a gives [b, a], and then adding c gives [a, c].
        if (set.contains(element)) {
            deque.remove(element);
        } else if (deque.size() >= capacity) {
            E oldest = deque.poll();
            // A null element is never stored. ConcurrentLinkedDeque rejects it in add before the
            // set is touched.
            if (oldest != null) {
                set.remove(oldest);
            }
        }
        deque.add(element);
        set.add(element);
    }

    /**
     * Check if the FIFO set contains the specified element.
     *
     * @param element the element to check for.
     * @return true if the element is in the set, false otherwise.
     */
    public synchronized boolean contains(E element) {
        LOG.debug("Checking if element exists: {}", element);
        return set.contains(element);
    }

    /**
     * Get the current number of elements in the FIFO set.
     *
     * @return the current number of elements in the FIFO set.
     */
    public synchronized int size() {
        return deque.size();
    }

    public synchronized boolean remove(E element) {
        if (set.remove(element)) {
            deque.remove(element);
            return true;
        }
        return false;
    }

    public synchronized void clear() {
        deque.clear();
        set.clear();
    }

    @Override
    public synchronized String toString() {
        return deque.toString();
    }

    @JsonValue
    public synchronized Collection<E> getElements() {
        return new ArrayList<>(deque);
    }

    @JsonCreator
    public static <E> FifoSet<E> fromCollection(Collection<E> elements) {
        // Deserialization always uses the default capacity of 100, so a longer collection keeps
        // only its last 100 distinct elements.
        FifoSet<E> fifoSet = new FifoSet<>();
        for (E element : elements) {
            fifoSet.add(element);
        }
        return fifoSet;
    }
}
