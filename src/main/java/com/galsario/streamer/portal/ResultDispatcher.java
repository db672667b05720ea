/*
 * Holds one pending SUCCESS or FAILED result and its message for a single callback. setCallback
 * installs the callback and at once delivers any pending result. removeCallback detaches the
 * callback only when the same instance is passed.
 */
package com.galsario.streamer.portal;

import android.content.Context;

import com.galsario.streamer.account.AccountInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultDispatcher {
    private final Logger                    logger = LoggerFactory.getLogger("ST-SRS");

    private final Context                   context;

    private ResultCallback                  callback;

    private Result                          result;
    private String                          errorMessage;

    public ResultDispatcher(Context context) {
        this.context = context;
    }

    private void notifyCallback() {
        if (callback == null) return;

        // The result and message are cleared after delivery, so a callback set later does not
        // receive the same result again.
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
