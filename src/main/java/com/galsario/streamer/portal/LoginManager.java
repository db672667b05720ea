/*
 * Signs an account in against a chosen server, then runs a team lookup to check that the account
 * owns its business team or is an active admin of it. login builds the client context and starts a
 * LoginTask. When that task finishes with code 2, taskListener starts a TeamsTask, and it turns
 * the final result into a state. postState records the state and its error details and posts
 * stateUpdater to the handler, which hands them to the listener on the handler's thread.
 * setListener posts the same runnable, so a listener set later still gets the pending state.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongTeamJson;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TeamsTask;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.preference.StreamerPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util2.StringUtils;

/**
 * Verifies that an account is the owner or an admin of its business team and reports the outcome to a listener.
 */
public class LoginManager {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context                   context;
    private final StreamerPreferences preferences;
    private final Handler                   handler;

    /**
     * Starts at -1 and is put back to -1 after each failure is delivered, so an old code never
     * reaches a later listener.
     */
    private int resultCode = - 1;
    private Integer errorCode = null;

    private LoginListener listener;
    private State state;
    private String errorMessage;

    private FulongTask fulongTask;

    /**
     * Internal phases of account verification
     */
    private static enum State {
        PROGRESSING,
        SUCCESS,
        FAILED
    }

    public static interface LoginListener {
        void onProgressing(LoginManager manager);

        void onSuccess(LoginManager manager);

        void onFailed(LoginManager manager, String errorMessage, int resultCode, Integer errorCode);
    }

    public LoginManager(Context appContext) {
        logger.trace("");

        this.context = appContext;
        this.preferences = new StreamerPreferences(appContext.getApplicationContext());

        // A Handler built with no Looper argument is tied to the Looper of the constructing
        // thread, so listener calls run there and the constructor needs a thread with a Looper.
        this.handler = new Handler();
    }

    private final Runnable stateUpdater = new Runnable() {
        @Override
        public void run() {
            // With no listener the state stays pending; it is delivered once setListener posts
            // this runnable again.
            if (listener == null) {
                logger.warn("no status or listener to update");
                return;
            }

            if (state == null) return;

            switch (state) {
                case PROGRESSING:
                    // PROGRESSING is not cleared, so each later post, including one from
                    // setListener, reports it again; SUCCESS and FAILED are cleared after one
                    // delivery.
                    listener.onProgressing(LoginManager.this);
                    break;

                case SUCCESS:
                    listener.onSuccess(LoginManager.this);
                    state = null;
                    break;

                case FAILED:
                    listener.onFailed(LoginManager.this, errorMessage, resultCode, errorCode);
                    state = null;
                    errorMessage = null;
                    resultCode = -1;
                    errorCode = null;
                    break;
                default:
                    //ignored other states
            }
        }
    };

    private void postState(State state, String message, int resultCode, Integer errorcode) {
        // A repeat of the current state is dropped, message and codes included, so two FAILED
        // posts in a row reach the listener once unless the state was cleared in between.
        if (this.state != state) {
            this.state = state;
            this.errorMessage = message;
            this.resultCode = resultCode;
            this.errorCode = errorcode;
            handler.post(stateUpdater);
        }
    }

    public void cancel() {
        logger.trace("");
        // Only the running task is told to stop; the recorded state and the listener are left as
        // they are.
        if (fulongTask != null) {
            fulongTask.cancel();
        }
    }

    /**
     * Try login request with given <code>email</code> and <code>password</code> combination
     *
     * @param email    The verification email
     * @param password The verification password
     */
    public void login(String email, String password) {
        logger.trace("username:{}", email);
        // The saved server URL is the default; a region from the global lookup that has an API
        // address replaces it.
        String lastServer = preferences.getServerUrl();

        StreamerApp app = (StreamerApp) context.getApplicationContext();
        GlobalLookup globalLookup = app.getGlobalLookup();

        if (globalLookup != null) {
            Fqdn fqdnBean = globalLookup.getRegion();

            if (fqdnBean != null && fqdnBean.getApi() != null)
                lastServer = fqdnBean.getApi();
        }

        final boolean ignoreSsl = app.isCertIgnored(lastServer);

        FulongContext fulongContext = app.getClientBuilder()
                .setAddress(StringUtils.normalizeUrl(lastServer))
                .setCredentials(email, password)
                .setVerifyCert(!ignoreSsl)
                .build();

        // A running task is cancelled and the state cleared, so the PROGRESSING post below is not
        // dropped as a repeat.
        if (fulongTask != null) {
            fulongTask.cancel();
            state = null;
        }

        postState(State.PROGRESSING, null, 0, null);

        fulongTask = new LoginTask(fulongContext, false);
        fulongTask.setListener(taskListener);
        fulongTask.start();
    }

    private final FulongTask.TaskCallback taskListener = new FulongTask.TaskCallback() {
        @Override
        public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
            logger.trace("resultCode:{} isFinished:{}", resultCode, isFinished);

            if (!isFinished) return;

            if (1 == resultCode) {
                // nothing to report
            } else if (task instanceof LoginTask && 2 == resultCode) {
                // Signed in: the team of the account is asked for with its session.
                fulongTask = new TeamsTask(task.getConfig(), null);
                fulongTask.setListener(this);
                fulongTask.start();
            } else {
                // With result 2 the team is checked; any other code (of the sign-in or the team
                // lookup) reports the task's own message and error code.
                if (2 == resultCode) {
                    // Only a TeamsTask reaches here with code 2, because a LoginTask with code 2
                    // took the branch above.
                    FulongTeamsJson resultTeams = ((TeamsTask) task).getTeams();
                    FulongTeamJson team = null;

                    if (resultTeams != null)
                        team = resultTeams.getBusinessTeam();


                    if (team != null) {
                        try {
                            String email = task.getConfig().getEmail();
                            String owner = team.getOwner();

                            String admin = null;
                            FulongTeamJson.FulongUserJson adminUser = team.getUser();

                            // The team's user counts as an admin only when its role is exactly
                            // "admin" and its status is true; its spid is then compared with the
                            // email.
                            if ((adminUser != null) && (TextUtils.equals(adminUser.getRole(), "admin")) && (adminUser.getStatus()))
                                admin = adminUser.getSpid();

                            if (((owner != null) && owner.equalsIgnoreCase(email)) || ((admin != null) && admin.equalsIgnoreCase(email))) {
                                postState(State.SUCCESS, null, 0, null);
                                return;
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to verify team admin - {}", e.getMessage());
                        }
                    }

                    // Reached when the team list or the team is missing, when nothing matches, or
                    // when the check threw. The message names the admin role, and the failure
                    // carries code 2 and the result object's code.
                    final String adminLabel = context.getString(R.string.role_admin);
                    String errorMessage = context.getString(R.string.error_role_required, adminLabel);
                    postState(State.FAILED, errorMessage, resultCode, task.getResultObject().getCode());
                } else {
                    // A failure of either task reports that task's own message and its sub code,
                    // not its code.
                    String message = task.getResultObject().getMessage();
                    postState(State.FAILED, message, resultCode, task.getResultObject().getSubCode());
                }
            }
        }
    };

    public void setListener(LoginListener listener) {
        logger.trace("");
        this.listener = listener;
        // Posting instead of calling directly delivers any pending state on the handler's thread
        // after this call returns.
        handler.post(stateUpdater);
    }
}
