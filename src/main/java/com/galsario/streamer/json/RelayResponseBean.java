package com.galsario.streamer.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response content the relay sends after connecting: the relay zones this device may probe.
 */
public class RelayResponseBean {
    @SerializedName("zonal_data")
    private ZonalData zonalData;

    public ZonalData getZonalData() {
        return zonalData;
    }

    /** The zone list; null when the relay sent none. */
    public static class ZonalData {
        @SerializedName("zonal")
        private List<RelayItemJson> zonal;

        public List<RelayItemJson> getZonal() {
            return zonal;
        }
    }
}
