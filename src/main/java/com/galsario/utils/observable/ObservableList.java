/*
 * Keeps a list of items shared between threads and pushes a copy of it to registered Observer2
 * instances after each add, remove or clear made through this class. Items and observers live in
 * separate Vectors, and each is guarded by its own lock. Notification runs on the calling thread
 * after the item lock is released.
 */
package com.galsario.utils.observable;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservableList<T> implements Observable2 {

    private static final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private final Vector<T> items = new Vector<T>();
    private final Vector<Observer2> observers = new Vector<Observer2>();

    /**
     * source of the onChanged event, used in notifyObservers
     */
    private final Object source;

    /**
     * There is no null check, so a null src reaches observers as a null source.
     */
    public ObservableList(Object src) {
        source = src;
    }

    @Override
    public void notifyObservers() {
        // Both Vectors are copied under their own locks, so observers may change items or
        // observers during the callback. All observers share one Object[] copy of the items and
        // are called from last registered to first.
        Object[] observerArray;
        synchronized (observers) {
            observerArray = observers.toArray();
        }
        Object[] value;
        synchronized (items) {
            value = items.toArray();
        }
        for (int i = observerArray.length - 1; i >= 0; i--) {
            ((Observer2) observerArray[i]).onChanged(source, value);
        }
    }

    public void add(T item) {
        synchronized (items) {
            items.add(item);
        }
        notifyObservers();
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
        notifyObservers();
    }

    /**
     * Returns the live Vector, so changes made through it notify no observers.
     */
    public Vector<T> getItems() {
        return items;
    }

    public void remove(T item) {
        synchronized (items) {
            items.remove(item);
        }
        notifyObservers();
    }

    @Override
    public void removeObserver(Observer2 observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    @Override
    public void addObserver(Observer2 observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            // Nulls and duplicates are ignored, so each observer is called once per change.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }
}
