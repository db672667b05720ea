package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One team: id, name and owner.
 */
public class FulongTeamJson {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("owner")
    private String owner;
    /** The signed-in user's membership in the team, or null. */
    @SerializedName("user")
    private FulongUserJson user;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public FulongUserJson getUser() {
        return user;
    }

    /** A team member: its account (spid), role ("admin", ...) and whether it is active. */
    public static class FulongUserJson {
        @SerializedName("spid")
        private String spid;
        @SerializedName("role")
        private String role;
        @SerializedName("status")
        private boolean status;

        public String getSpid() {
            return spid;
        }

        public String getRole() {
            return role;
        }

        public boolean getStatus() {
            return status;
        }
    }
}
