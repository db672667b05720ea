package com.galsario.lookup.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of GET /api/v1/regions: every region the server offers.
 */
public class AllRegionJson extends BaseResponse {

    @SerializedName("data")
    private List<RegionInfoJson.Fqdn> data;

    @Override
    public List<RegionInfoJson.Fqdn> getData() {
        return data;
    }
}
