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

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }
}
