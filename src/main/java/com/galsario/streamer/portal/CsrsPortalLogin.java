/*
 * Runs a portal login with CSRS capabilities on top of PortalLoginBase. login() either verifies an
 * enterprise account at once or first looks up its region, defaulting to "US". Before verifying, a
 * team account whose team isn't resolved yet goes through a teams request, and the business team's
 * id, name and owner are folded into a rebuilt account. Every session this class prepares also
 * carries a custom HTTP header read from the team settings JSON, so those settings must be set
 * before login.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.json.FulongDeployJson;
import com.galsario.fulong.json.FulongTeamJson;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.TeamsTask;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.account.TeamAccountInfo;
import com.galsario.streamer.utils.DeviceInfo;

public class CsrsPortalLogin extends PortalLoginBase {
    /**
     * Raw deployment JSON, read each time prepareSession runs, so a change applies to the next
     * session built.
     */
    private String teamSettings;

    public CsrsPortalLogin(Context context, LoginCallback callback) {
        super(context, callback);

        setCapability(PortalCapabilities.CSRS);

        String sn = DeviceInfo.resolveSerial();
        // Capability 63 is added only when the device reports a usable serial, meaning one that is
        // neither empty nor equal to "unknown" in any letter case.
        if (!TextUtils.isEmpty(sn) && !"unknown".equalsIgnoreCase(sn)) {
            capability.add(63);
        }
    }

    public PortalLoginBase setTeamSettings(String json) {
        this.teamSettings = json;

        return this;
    }

    @Override
    public synchronized void login(AccountInfo accountInfo) {
        if (isLogged()) {
            log.trace("Already logged");
            return;
        }

        if (isLoggingState()) {
            log.trace("Already in logging state");
            return;
        }

        setAccount(accountInfo);
        setState(LoginState.ST_LOGGING);
        if (accountInfo.isEnterprise()) {
            startVerify();
        } else {
            // An empty region on the account falls back to "US"; the lookup callback later
            // rewrites the account's addresses.
            String region = !TextUtils.isEmpty(accountInfo.region) ?
                    accountInfo.region : "US";
            lookupRegion(region);
        }
    }

    @Override
    protected synchronized void startVerify() {
        AccountInfo account = getAccount();
        if (account instanceof TeamAccountInfo && !((TeamAccountInfo) account).hasTeam()) {
            // Builds a session so the teams request has one; the base verify later prepares a
            // fresh session from the possibly replaced account.
            prepareSession();
            FulongTask teamTask = new TeamsTask(getFulongSession(), ((TeamAccountInfo) account).teamCode);
            teamTask.setListener(new FulongTask.TaskCallback() {
                @Override
                public void onTaskFinished(FulongTask task, int resultCode, boolean isFinished) {
                    if (!isFinished) {
                        return;
                    }

                    // On success the verify still proceeds when no teams data or no business team
                    // came back, keeping the original account.
                    if (2 == resultCode) {
                        FulongTeamsJson teamsJson = (FulongTeamsJson) task.getLastResponse().getData();
                        if (teamsJson != null) {
                            if (teamsJson.getBusinessTeam() != null) {
                                FulongTeamJson teamJson = teamsJson.getBusinessTeam();
                                AccountInfo newAccount = new TeamAccountInfo.TeamAccountInfoBuilder((TeamAccountInfo) account)
                                        .setTeamId(teamJson.getId())
                                        .setTeamName(teamJson.getName())
                                        .setTeamOwner(teamJson.getOwner())
                                        .build();
                                setAccount(newAccount);
                            }
                        }

                        // Calls the base version directly; going through this override again would
                        // re-run the teams request if the account still has no team.
                        CsrsPortalLogin.super.startVerify();
                    } else {
                        // API error 40404 is reported as result code 3
                        if (task.getResultObject().getSubCode() == 40404)
                            resultCode = 3;

                        StringBuilder errTxt = new StringBuilder();
                        for (String msg : task.getResultObject().getDetails()) {
                            if (errTxt.length() > 0) {
                                errTxt.append(" - ");
                            }
                            errTxt.append(msg);
                        }

                        // Example: result 1 ends in ST_STOPPED; result 5 with subcode 40404
                        // becomes 3 and ends in ST_FAILED.
                        setState(1 == resultCode ? LoginState.ST_STOPPED : LoginState.ST_FAILED);
                        callback.onResult(AuthResult.fromTaskResult(resultCode, errTxt.toString(),
                                task.getResultObject().getResultCode(), task.getCertificates(), getAccount()));
                    }
                }
            });

            teamTask.start();
        } else {
            super.startVerify();
        }
    }

    /**
     * Returns null when no settings were given, when the JSON fails to parse (the error is logged)
     * or when it lacks deployment settings.
     */
    private FulongCustomHttpHeader parseCustomHttpHeader() {
        if (teamSettings != null) {
            FulongDeployJson deployJson = null;
            try {
                deployJson = new Gson().fromJson(teamSettings, FulongDeployJson.class);
            } catch (Exception ex) {
                log.warn("Failed to parse team settings - {}", ex.getMessage());
            }

            if (deployJson != null) {
                FulongDeployJson.FulongDeploySettingsJson settingsJson = deployJson.getDeploymentSettings();
                if (settingsJson != null) {
                    return settingsJson.getCustomHttpHeader();
                }
            }
        }

        return null;
    }

    @Override
    protected synchronized void prepareSession() {
        super.prepareSession();
        // Applied after the base has built the session, so the header lands on the newly built
        // context; a null result is passed on as is.
        getFulongSession().setCustomHttpHeader(parseCustomHttpHeader());
    }

    @Override
    protected PortalClient.PortalAuthType getAuthType() {
        return PortalClient.PortalAuthType.CSRS;
    }
}
