/*
 * Drives portal login on a handler thread and retries failed attempts. loginWith records the
 * account and options and posts a reusable login task. The task gets a session for the account's
 * auth type from the session factory and starts it. The session reports back through onResult,
 * which forwards results to the portal listener and then retries at once, retries after a jittered
 * backoff delay, or stops. The logging flag blocks overlapping login requests, active gates
 * retries, and setSessionFactory must be called before the first task runs.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galsario.fulong.json.FulongNotificationJson;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.service.JitteredBackoff;
import com.galsario.streamer.service.SrsManager;
import com.galsario.streamer.utils.NetworkUtils;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The login flow controller with auto retry capability
 */
public class RetryingLoginController implements PortalClient, PortalLoginBase.LoginCallback {

    /**
     * Package-visible and read once per instance when retryPolicy is initialised, so replacing it
     * only affects controllers created afterwards.
     */
    static SrsManager.Backoff.BackoffFactory policyFactory = () -> createDefaultRetryPolicy();

    /**
     * Delays span 30 seconds to one hour, expressed in seconds, since scheduleRetry converts them
     * with toMillis.
     */
    private static SrsManager.Backoff createDefaultRetryPolicy() {
        return new JitteredBackoff(TimeUnit.SECONDS.toSeconds(30),
                TimeUnit.HOURS.toSeconds(1),
                0);
    }

    private final Handler handler;
    private final Context context;
    private final PortalListener client;
    private final Logger log = LoggerFactory.getLogger("ST-SRS");
    private final SrsManager.Backoff retryPolicy = policyFactory.create();

    private AccountInfo account;
    private AuthOption option;
    private int retryCount;
    private boolean active;
    /**
     * True from an accepted loginWith until a result arrives or logout runs; any loginWith in
     * between is ignored.
     */
    private boolean logging = false;

    private PortalLoginBase session;
    private SessionFactory sessionFactory;

    private RetryListener listener;

    public RetryingLoginController(Context context, Looper looper, PortalListener client) {
        this.context = context;
        this.handler = new Handler(looper);
        this.client = client;
    }

    /**
     * define a runnable task object for reuse
     */
    private final Runnable loginTask = new Runnable() {
        @Override
        public void run() {
            session = sessionFactory.create(account.authType);
            session.login(account);
        }
    };

    /**
     * post the {@link #loginTask} again, dropping any pending one
     */
    private void scheduleLogin() {
        // Removing first keeps at most one copy of loginTask queued.
        handler.removeCallbacks(loginTask);
        handler.post(loginTask);
    }

    /**
     * cancel a scheduled {@link #loginTask}
     */
    private void cancelLogin() {
        // Resets the immediate-retry count and the retry policy along with removing queued
        // attempts, so each new login cycle starts its counting over.
        retryCount = 0;
        retryPolicy.reset();
        handler.removeCallbacks(loginTask);
    }

    private void scheduleRetry() {

        // A null option allows retries; only an explicit autoRetry of false stops them.
        if (option != null && !option.autoRetry) {
            log.trace("abort the auto retry flow");
            return;
        }

        long delay = retryPolicy.nextDelay();
        log.trace("retry login delay {}s", delay);
        handler.postDelayed(loginTask, TimeUnit.SECONDS.toMillis(delay));
    }

    @Override
    public synchronized void loginWith(AccountInfo account, AuthOption option) {
        log.trace("option:{}", option);

        if (account == null) {
            log.warn("Missing account info");
            return;
        }

        if (logging) {
            if (!account.equals(this.account)) {
                log.warn("Already in logging state, skip the latest different account");
            } else {
                log.warn("Already in logging state");
            }
            return;
        }

        logging = true;

        this.active = true;
        this.account = account;
        this.option = option;

        cancelLogin();

        if (this.account.hasRequiredFields()) {
            handler.post(loginTask);
        } else {
            // An incomplete account is answered synchronously with code 100, and no task is
            // posted.
            client.onResult(new AuthResult(AuthResult.INCOMPLETE_LOGIN_INFO));
            logging = false;
        }
    }

    @Override
    public void logout() {
        log.trace("");
        cancelLogin();
        active = false;
        logging = false;

        if (session != null) {
            session.stop();
        }
    }

    @Override
    public void onNotifications(List<FulongNotificationJson> messageNotification, FulongNotificationJson backendState) {
        client.onNotifications(messageNotification, backendState);
    }

    @Override
    public void onResult(AuthResult result) {
        // Cleared before anything else, even for a null result, so a new loginWith is accepted
        // from here on.
        logging = false;

        if (result == null) return;

        if (result.result == 0) {
            client.onResult(result);
            cancelLogin();
            return;
        }

        if (result.result == AuthResult.LOGGING) {
            client.onResult(result);
            return;
        }

        // With no network, the result is replaced by code 1 and no retry is scheduled; a later
        // loginWith or setSilent(true) is needed to try again.
        if (!NetworkUtils.isNetworkConnected(context)) {
            client.onResult(new AuthResult(1));
            return;
        }

        // After logout, the remaining failures are dropped without being forwarded, while success
        // and LOGGING were already forwarded above.
        if (!active) {
            return;
        }

        AccountInfo account = result.getAccount();
        log.trace("result:{}({})", result.result, result.getResultName());

        switch (result.result) {
            case 2, 3:
            {
                client.onResult(result);
                scheduleRetry();
            }
            break;

            // certificate related failures
            case 4, 5, 6:
            {
                boolean shouldRetry = false;

                if (listener != null) {
                    if (account.ignoreCert) {
                        shouldRetry = listener.onIgnoredCertError(account.address, result.getCertificates());
                    } else {
                        listener.onCertError(account.address, result.getCertificates());
                    }

                    // Example: on the first ignored-cert error, with the listener returning true
                    // and retryCount at 0, the task runs again at once and the count becomes 1; a
                    // second such error falls through to the backoff delay below.
                    if (shouldRetry && retryCount < 1) {
                        log.trace("retry do auth immediately once");
                        scheduleLogin();
                        ++retryCount;
                        return;
                    }
                }

                scheduleRetry();
                client.onResult(result);
            }
            break;

            default:
                client.onResult(result);
                break;
        }
    }

    @Override
    public void setSilent(boolean available) {
        // Going unavailable cancels pending attempts but keeps active, account and option, so a
        // later setSilent(true) restarts the login.
        if (!available) {
            cancelLogin();
            return;
        }

        if (active) {
            if (session != null) {
                session.stop();
            }
            // Cleared so that the logging guard in loginWith lets the restart through.
            logging = false;
            loginWith(account, option);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        handler.removeCallbacksAndMessages(null);
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public RetryingLoginController setListener(RetryListener listener) {
        this.listener = listener;
        return this;
    }

    interface SessionFactory {
        PortalLoginBase create(AccountInfo.AuthType type);
    }

    public interface RetryListener {

        /**
         * Notify ssl error on a undone login process
         * @return true to retry the login process again
         */
        boolean onIgnoredCertError(String verifyTarget, X509Certificate[] certs);

        /**
         * Notify ssl error on a undone login process
         */
        void onCertError(String verifyTarget, X509Certificate[] certs);
    }
}
