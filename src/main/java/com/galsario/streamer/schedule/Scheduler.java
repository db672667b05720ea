/*
 * Declares the lifecycle a task scheduler exposes, namely start, stop, reset and cancellation of
 * one task by name. It also declares a Listener that receives start, progress-percentage and
 * finish callbacks keyed by task name.
 */
package com.galsario.streamer.schedule;

public interface Scheduler {

    /**
     * callback listener
     */
    public interface Listener {

        void onStart(String name);

        void onProgress(String name, int percent);

        void onFinish(String name);
    }

    /**
     * notify scheduler to start
     */
    public void start();

    /**
     * notify scheduler to stop
     */
    public void stop();

    /**
     * cancel specified module execution
     */
    public void cancelTask(String name);

    /**
     * reset the scheduler
     */
    public void reset();

    /**
     * bind the listener for progress callbacks
     */
    public void setListener(Listener listener);

}
