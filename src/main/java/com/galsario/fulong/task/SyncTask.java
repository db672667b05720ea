/*
 * Wraps a FulongTask so a caller thread can block until the task reports a final result. The
 * constructor registers this object as the task's listener; start launches the task, awaitResult
 * starts it if needed and waits on this object's monitor, and onTaskFinished or stop wake it with
 * notifyAll. An optional listener receives each callback after the internal state is updated.
 */
package com.galsario.fulong.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncTask implements FulongTask.TaskCallback {
    private final Logger logger = LoggerFactory.getLogger("ST-Fulong");
    private final FulongTask task;
    private boolean finished = false;
    /**
     * NONE before start, STARTED after it, STOPPED after stop; STOPPED makes awaitResult return at
     * once and makes onTaskFinished drop results.
     */
    private State state = State.NONE;

    private FulongTask.TaskCallback listener = null;
    private int resultCode;

    public SyncTask(FulongTask task) {
        this.task = task;
        this.task.setListener(this);
    }

    private boolean isDone() {
        return finished || State.STOPPED == state;
    }

    /**
     * A callback with finished false still updates resultCode but leaves awaitResult waiting; only
     * finished true, or stop, ends the wait.
     */
    private synchronized final void setResult(int resultCode, boolean finished) {
        this.resultCode = resultCode;
        this.finished = finished;
        notifyAll();
    }

    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
        }
    }

    @Override
    public void onTaskFinished(FulongTask task, int resultCode, boolean finished) {
        synchronized (this) {
            if (this.state == State.STOPPED) {
                if (resultCode != 1) {
                    logger.warn("Illegal resultCode:{}", resultCode);
                }

                logger.warn("ignore the resultCode:{}, due to task had already ", resultCode);
            } else {
                this.setResult(resultCode, finished);
            }
        }

        // The forward runs outside the lock, and results dropped after stop are still passed on.
        if (listener != null) {
            listener.onTaskFinished(this.task, resultCode, finished);
        }
    }

    public synchronized int awaitResult() throws InterruptedException {
        switch (this.state) {
            case NONE:
                start();
                break;
            case STARTED:
                logger.info("Fulong sync task already started, waiting result");
                break;
            case STOPPED:
                logger.info("Fulong sync task already stopped, skip waiting");
                break;
            default:
                logger.info("Fulong sync task unknown state: {}, skip waiting", state);
                break;
        }

        // An interrupt already pending ends the loop without waiting; an interrupt during wait
        // throws InterruptedException to the caller.
        while (!isDone() && !Thread.currentThread().isInterrupted()) {
            wait();
        }
        return resultCode;
    }

    public FulongTask getTask() {
        return task;
    }

    public void setListener(FulongTask.TaskCallback listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if(this.state == State.STARTED) {
            logger.info("Fulong sync task already started");
            return;
        }
        // Reset so a restart after stop does not report the previous run's code.
        this.resultCode = 0;
        this.finished = false;
        this.task.start();
        this.setState(State.STARTED);
    }

    public synchronized void stop() {
        this.task.cancel();
        this.setState(State.STOPPED);
        this.notifyAll();
    }

    private static enum State {
        NONE,
        STARTED,
        STOPPED;

        private State() {
        }
    }
}
