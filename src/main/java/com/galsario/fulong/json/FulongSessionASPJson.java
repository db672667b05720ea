package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Data of a session ASP answer: the cached ASP of each session source.
 */
public class FulongSessionASPJson {
    @SerializedName("cached_asps")
    private List<CachedAsp> cachedAsps;

    /**
     * Never null: an answer without the list gives an empty one.
     */
    public List<CachedAsp> getCachedAsps() {
        return cachedAsps != null ? cachedAsps : Collections.emptyList();
    }

    /** One source's ASP: the permission string and the source's uuid and SPID. */
    public static class CachedAsp {
        @SerializedName("asp")
        private String asp;
        @SerializedName("src_uuid")
        private String srcUuid;
        @SerializedName("src_spid")
        private String srcSpid;

        public String getAsp() {
            return asp;
        }

        public String getSrcUuid() {
            return srcUuid;
        }

        public String getSrcSpid() {
            return srcSpid;
        }
    }
}
