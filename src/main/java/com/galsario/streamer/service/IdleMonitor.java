/*
 * Observable idle detector that moves through STOP, START, IDLE and TIMEOUT by posting delayed
 * messages to a Handler on one looper thread. Public calls only store settings and post work, so
 * every state change and timer update runs on that thread, and setValue tells observers of each
 * real change. start must come first: resume and configure do nothing while the state is STOP. A
 * foreground flag holds the monitor in START by cancelling pending timers.
 */
package com.galsario.streamer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import com.galsario.utils.observable.ObservableValue;
import com.galsario.utils.observable.Observer2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleMonitor extends ObservableValue<IdleMonitor.IdleState> {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private static final int MSG_IDLE = 1;
    private static final int MSG_TIMEOUT = 2;

    /**
     * Runs on the monitor looper, and reaching IDLE arms the TIMEOUT message. With idle 30000 and
     * timeout 60000 ms, the state becomes IDLE 30 s after a refresh and TIMEOUT 90 s after it.
     * Returning false lets the Handler's own handleMessage run too.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IDLE:
                    logger.debug("Detect IDLE");
                    if (timeoutMillis != 0) {
                        handler.sendEmptyMessageAtTime(MSG_TIMEOUT, SystemClock.uptimeMillis() + timeoutMillis);
                    }
                    setState(IdleState.IDLE);
                    break;

                case MSG_TIMEOUT:
                    logger.debug("Detect TIMEOUT");
                    setState(IdleState.TIMEOUT);
                    break;

                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
            return false;
        }
    };

    private final Handler handler;
    // configuration
    private long idleMillis = 0;
    /**
     * Zero disables the TIMEOUT stage, just as a zero idleMillis disables IDLE; both stay zero
     * until configure sets them.
     */
    private long timeoutMillis = 0;

    private boolean foreground;

    private IdleState state = IdleState.STOP;

    public enum IdleState {
        STOP,
        START,
        IDLE,
        TIMEOUT
    }

    /**
     * Binds to the calling thread's looper, so that thread must have one.
     */
    public IdleMonitor() {
        this(Looper.myLooper());
    }

    /**
     * Restarts the idle countdown from now by forcing START and rescheduling, but only while
     * monitoring is active.
     */
    public IdleMonitor resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != IdleState.STOP) {
                    setState(IdleState.START);
                    refreshTimers();
                }
            }
        });
        return this;
    }

    // ** This must in Monitor Thread **
    @WorkerThread
    private synchronized void refreshTimers() {
        // check foreground set or not to remove monitor event.
        if (foreground || IdleState.STOP.equals(state) || IdleState.START.equals(state)) {
            // Pending timers are dropped when in foreground, stopped or freshly started; in IDLE
            // without foreground a pending TIMEOUT is kept, so the countdown continues.
            handler.removeMessages(MSG_IDLE);
            handler.removeMessages(MSG_TIMEOUT);
        }

        // In START the IDLE message is armed only in background with a nonzero idle delay;
        // returning to foreground from IDLE or TIMEOUT goes back to START and notifies observers.
        switch (state) {
            case START:
                // if not in foreground and have idleMillis set then launch event.
                if (!foreground && idleMillis != 0) {
                    handler.sendEmptyMessageAtTime(MSG_IDLE, SystemClock.uptimeMillis() + idleMillis);
                }
                break;

            case IDLE:
            case TIMEOUT:
                // if foreground is set back, then start monitor again
                if (foreground) {
                    setState(IdleState.START);
                }
                break;
            default:
        }
    }

    @WorkerThread
    private void setState(IdleState state) {
        if (this.state != state) {
            this.state = state;
            this.setValue(state);
        }
    }

    public IdleMonitor(Looper looper) {
        handler = new Handler(looper, callback);
    }

    public void setForeground(final boolean val) {
        logger.trace("foreground:{}", val);

        // The posted refresh applies the flag: true cancels timers and leaves IDLE or TIMEOUT,
        // false arms the idle timer when in START.
        this.foreground = val;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshTimers();
            }
        });
    }

    public IdleMonitor start() {
        logger.trace("");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == IdleState.STOP) {
                    setState(IdleState.START);
                    refreshTimers();
                }
            }
        });
        return this;
    }

    public IdleMonitor stopMonitoring() {
        logger.trace("");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != IdleState.STOP) {
                    setState(IdleState.STOP);
                    refreshTimers();
                }
            }
        });
        return this;
    }

    /**
     * Sends the new observer the current state at once, so it needs no separate query.
     */
    @Override
    public void addObserver(Observer2 observer) {
        super.addObserver(observer);
        // synchronize current status
        if (observer != null) {
            observer.onChanged(this, state);
        }
    }

    /**
     * New delays take effect through resume, which restarts the countdown if monitoring is active;
     * before start they are only stored.
     */
    public IdleMonitor configure(final long idleMillis, final long timeoutMillis) {

        logger.trace("idleMillis:{} timeoutMillis:{}", idleMillis, timeoutMillis);

        this.idleMillis = idleMillis;
        this.timeoutMillis = timeoutMillis;
        this.resume();
        return this;
    }
}
