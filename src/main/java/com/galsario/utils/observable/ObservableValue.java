/*
 * Holds a single value and relays each change to Observer2 instances through
 * java.beans.PropertyChangeSupport. At construction the instance registers itself as the support's
 * listener, so firePropertyChange calls land in propertyChange. That method copies the observer
 * list and calls each observer, last registered first, with the event source and the new value.
 * The source is the constructor argument, or this object when that argument is null.
 */
package com.galsario.utils.observable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObservableValue<T> implements Observable2, PropertyChangeListener {

    private static final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private final Vector<Observer2> observers = new Vector<Observer2>();

    private final PropertyChangeSupport support;
    private T value;

    public ObservableValue() {
        this(null);
    }

    @Override
    public void notifyObservers() {
        // Passing null as the old value makes PropertyChangeSupport fire even when the value has
        // not changed, so this always notifies.
        support.firePropertyChange(null, null, value);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        support.removePropertyChangeListener(this);
        observers.clear();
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
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public T getValue() {
        return value;
    }

    public void setValue(T pValue) {
        T oldValue = value;
        value = pValue;
        // No event fires when the old and new values are equal and non-null, so setting "a" twice
        // notifies once, while setting null over null still notifies.
        support.firePropertyChange(null, oldValue, value);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt == null) {
            return;
        }

        Object[] observerArray;
        synchronized (observers) {
            observerArray = observers.toArray();
        }

        for (int i = observerArray.length - 1; i >= 0; i--) {
            ((Observer2) observerArray[i]).onChanged(evt.getSource(), evt.getNewValue());
        }
    }

    /**
     * @param pSource the source of the change events; if null, this object is used as the source
     */
    public ObservableValue(Object pSource) {
        if (pSource == null) {
            support = new PropertyChangeSupport(this);
        } else {
            support = new PropertyChangeSupport(pSource);
        }
        support.addPropertyChangeListener(this);
    }
}
