/*
 * Adds a team id, code, name and owner to the base account settings. Every constructor sets the
 * auth type to CSRS after copying, so each object from build carries CSRS whatever the source
 * held. The constructors are private, so instances come from the nested builder. The builder can
 * start empty, from a base account (team fields left 0 and null) or from another team account, and
 * hands out a fresh copy on each build.
 */
package com.galsario.streamer.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class TeamAccountInfo extends AccountInfo {
    public int teamId;
    public String teamName;
    public String teamOwner;
    public String teamCode;

    /**
     * Checks the team code first, then applies the base rules on address, username and account
     * code.
     */
    @Override
    public boolean hasRequiredFields() {
        if (TextUtils.isEmpty(teamCode)) return false;
        return super.hasRequiredFields();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a base AccountInfo never equals a team account through this
        // method.
        if (o == null || TeamAccountInfo.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TeamAccountInfo that = (TeamAccountInfo) o;
        // The team strings use Objects.equals, so here null and "" differ, unlike the base string
        // fields.
        return teamId == that.teamId &&
                Objects.equals(teamCode, that.teamCode) &&
                Objects.equals(teamName, that.teamName) &&
                Objects.equals(teamOwner, that.teamOwner);
    }

    /**
     * True if any of these holds: a non-zero id together with a non-empty code, a non-empty name,
     * or a non-empty owner. For example, id 5 with an empty code and no name or owner gives false;
     * id 0 with name "A" gives true.
     */
    public boolean hasTeam() {
        return (teamId != 0 && !TextUtils.isEmpty(teamCode))
                || !TextUtils.isEmpty(teamName)
                || !TextUtils.isEmpty(teamOwner);
    }

    @Override
    public int hashCode() {
        // Hashes only the team fields, and toString uses this value.
        return Objects.hash(teamId, teamCode, teamName, teamOwner);
    }

    @Override
    @NonNull
    public String toString() {
        // super.toString calls hashCode virtually, so both bracketed blocks show the same
        // team-only hash tag.
        return super.toString()
                .concat("<")
                .concat("@").concat(Integer.toHexString(hashCode()))
                .concat(" teamId:<" + teamId + ">")
                .concat(" teamCode:<" + teamCode + ">")
                .concat(" teamName:<" + teamName + ">")
                .concat(" teamOwner:<" + teamOwner + ">")
                .concat(">");
    }

    private TeamAccountInfo() {
        super();
        this.authType = AuthType.CSRS;
    }

    private TeamAccountInfo(AccountInfo accountInfo) {
        super(accountInfo);
        this.authType = AuthType.CSRS;
    }

    /**
     * Unlike the base copy constructor, this one reads info's team fields directly, so the source
     * must be non-null.
     */
    private TeamAccountInfo(TeamAccountInfo info) {
        super(info);
        this.authType = AuthType.CSRS;
        this.teamId = info.teamId;
        this.teamCode = info.teamCode;
        this.teamName = info.teamName;
        this.teamOwner = info.teamOwner;
    }

    public static class TeamAccountInfoBuilder {
        private final TeamAccountInfo info;

        public TeamAccountInfoBuilder(AccountInfo accountInfo) {
            this.info = new TeamAccountInfo(accountInfo);
        }

        public TeamAccountInfoBuilder(TeamAccountInfo info) {
            this.info = new TeamAccountInfo(info);
        }

        public TeamAccountInfoBuilder() {
            this.info = new TeamAccountInfo();
        }

        public TeamAccountInfo build() {
            return new TeamAccountInfo(info);
        }

        public TeamAccountInfoBuilder setTeamCode(String teamCode) {
            info.teamCode = teamCode;
            return this;
        }

        public TeamAccountInfoBuilder setTeamId(int teamId) {
            info.teamId = teamId;
            return this;
        }

        public TeamAccountInfoBuilder setTeamName(String teamName) {
            info.teamName = teamName;
            return this;
        }

        public TeamAccountInfoBuilder setTeamOwner(String teamOwner) {
            info.teamOwner = teamOwner;
            return this;
        }
    }
}
