/*
 * Keeps at most one pending SUCCESS or FAILED result and its message until a callback is there to
 * take it. Setting a callback delivers the pending result right away and clears it. removeCallback
 * clears the callback only if it is the instance currently set.
 */
package com.galsario.streamer.portal;

import android.content.Context;

import com.galsario.streamer.account.AccountInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultRelay {
    private final Logger                    logger = LoggerFactory.getLogger("ST-SRS");

    private final Context                   context;

    private ResultCallback                  callback;

    private Result                          result;
    private String                          errorMessage;

    public ResultRelay(Context context) {
        logger.trace("");
        this.context = context;
    }

    private void notifyCallback() {
        if (callback == null) return;

        if (result != null) {
            callback.onResult(result, errorMessage);
            result = null;
            errorMessage = null;
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
        notifyCallback();
    }

    public void onAccountChanged(AccountInfo newAccount) {

    }

    public void removeCallback(ResultCallback callback) {
        // Passing a different instance leaves the current callback in place.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    public interface ResultCallback {
        void onResult(Result result, String errorMessage);
    }

    public enum Result {
        SUCCESS,
        FAILED
    }
}
