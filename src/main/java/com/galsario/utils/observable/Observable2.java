/*
 * Contract for subjects that register Observer2 callbacks and notify them.
 */
package com.galsario.utils.observable;

public interface Observable2 {
    void notifyObservers();

    void removeObserver(Observer2 o);

    void addObserver(Observer2 o);
}
