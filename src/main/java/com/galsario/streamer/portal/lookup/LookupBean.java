package com.galsario.streamer.portal.lookup;

import com.galsario.lookup.json.RegionInfoJson;
import com.google.gson.annotations.SerializedName;

/**
 * The answer of a recommended-region lookup as the app keeps it: the region the lookup server
 * recommends for this device.
 */
public class LookupBean {
    @SerializedName("recommended")
    private RegionInfoJson.Fqdn recommended;

    public LookupBean(RegionInfoJson.Fqdn recommended) {
        this.recommended = recommended;
    }

    public RegionInfoJson.Fqdn getRecommendedFqdnBean() {
        return recommended;
    }
}
