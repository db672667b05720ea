package com.galsario.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What a deploy leaves behind: the deploy code with its verification code, the team the code
 * belongs to, and the deploy JSON the portal sent. Kept in a preferences file of its own, apart
 * from the settings in StreamerPreferences (migrateDeployPreferences moves the legacy entries
 * here), so clear() drops exactly the deploy.
 */
public class DeployPreferences {
    private static final String FILE_NAME = "deploy_preferences";
    private static final String CODE_KEY = "KEY_DEPLOY_CODE";
    private static final String VERIFY_CODE_KEY = "KEY_DEPLOY_VERIFY_CODE";
    private static final String TEAM_ID_KEY = "KEY_DEPLOY_TEAM_ID";
    private static final String TEAM_CODE_KEY = "KEY_DEPLOY_TEAM_CODE";
    private static final String TEAM_NAME_KEY = "KEY_DEPLOY_TEAM_NAME";
    private static final String TEAM_OWNER_KEY = "KEY_DEPLOY_TEAM_OWNER";
    private static final String DEPLOY_JSON_KEY = "KEY_DEPLOY_JSON";

    private final SharedPreferences preferences;

    public DeployPreferences(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getCode() {
        return preferences.getString(CODE_KEY, null);
    }

    public void setCode(String code) {
        preferences.edit().putString(CODE_KEY, code).apply();
    }

    public String getVerifyCode() {
        return preferences.getString(VERIFY_CODE_KEY, null);
    }

    public void setVerifyCode(String verifyCode) {
        preferences.edit().putString(VERIFY_CODE_KEY, verifyCode).apply();
    }

    /** 0 until a team is saved. */
    public int getTeamId() {
        return preferences.getInt(TEAM_ID_KEY, 0);
    }

    public void setTeamId(int teamId) {
        preferences.edit().putInt(TEAM_ID_KEY, teamId).apply();
    }

    public String getTeamCode() {
        return preferences.getString(TEAM_CODE_KEY, null);
    }

    public void setTeamCode(String teamCode) {
        preferences.edit().putString(TEAM_CODE_KEY, teamCode).apply();
    }

    public String getTeamName() {
        return preferences.getString(TEAM_NAME_KEY, null);
    }

    public void setTeamName(String teamName) {
        preferences.edit().putString(TEAM_NAME_KEY, teamName).apply();
    }

    public String getTeamOwner() {
        return preferences.getString(TEAM_OWNER_KEY, null);
    }

    public void setTeamOwner(String teamOwner) {
        preferences.edit().putString(TEAM_OWNER_KEY, teamOwner).apply();
    }

    public String getDeployJson() {
        return preferences.getString(DEPLOY_JSON_KEY, null);
    }

    public void setDeployJson(String json) {
        preferences.edit().putString(DEPLOY_JSON_KEY, json).apply();
    }

    /** Forgets the whole deploy: code, team and deploy JSON. */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
