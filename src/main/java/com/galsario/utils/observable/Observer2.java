package com.galsario.utils.observable;

/**
 * Callback for Observable2; value is an Object[] snapshot from ObservableList or the new value
 * from ObservableValue.
 */
public interface Observer2 {

    /**
     * @param source the object that created / is observed this event
     * @param value the observed value
     *              This notification is called in the thread which changes the data therefore is it a good idea
     *              to filter messages in order to use Looper in order to work in the main thread (or any other thread)
     */
    void onChanged(Object source, Object value);
}
