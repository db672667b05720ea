package com.galsario.lookup.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET /api/v1/lookup: the region the server recommends for this device or account.
 */
public class LookupJson extends BaseResponse {

    @SerializedName("data")
    private RegionInfoJson.Fqdn data;

    @Override
    public RegionInfoJson.Fqdn getData() {
        return data;
    }
}
