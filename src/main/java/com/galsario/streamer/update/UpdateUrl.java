/*
 * Collects update-server settings through the nested Builder and fixes them in final fields of an
 * immutable UpdateUrl. buildUrl then fills URL_FORMAT with the OEM code, end point and dot-free
 * version code. The private constructor is the only way in, through build(). When sop is true, it
 * throws unless all three URL inputs are non-empty.
 */
package com.galsario.streamer.update;

import util2.StringUtils;

/**
 * Builds the update server url from the OEM code, end point and version code
 */
public class UpdateUrl {
    /**
     * buildUrl fills the three %s slots, in order, with oemCode, endPoint and versionCode.
     */
    private static final String URL_FORMAT = "https://%s-v3-%s-srs-android-%s-g3.api.vendor.example";
    public final boolean sop;
    public final String versionCode;
    public final boolean supportSrsUpdate;
    public final boolean supportAddonUpdate;

    public final String code;
    public final String endPoint;
    public final String oemCode;
    public final String version;    //just component version

    /**
     * update url build with
     *  f(oemCode, endPoint, versionCode)
     */
    public static class Builder{
        private String endPoint;
        private String oemCode;
        private String code;
        private String version;
        private String versionCode;
        /**
         * Defaults when the setter is never called: SRS update off and add-on update on.
         */
        private boolean supportSrsUpdate = false;
        private boolean supportAddonUpdate = true;
        /**
         * Fixed at Builder construction; it decides whether build() validates the URL inputs.
         */
        private final boolean sop;
        public Builder(boolean sop){
            this.sop = sop;
        }
        public UpdateUrl build(){
            return new UpdateUrl(this);
        }
        public Builder setEndPoint(String endPoint){
            this.endPoint = endPoint;
            return this;
        }
        public Builder setOemCode(String oemCode){
            this.oemCode = oemCode;
            return this;
        }
        public Builder setCode(String code){
            this.code = code;
            return this;
        }
        public Builder setVersion(String version){
            this.version = version;
            return this;
        }
        public Builder setSupportAddonUpdate(boolean update){
            this.supportAddonUpdate = update;
            return this;
        }
        public Builder setSupportSrsUpdate(boolean update){
            this.supportSrsUpdate = update;
            return this;
        }

        public Builder setVersionCode(String appVersion){
            // Strips every dot, so "3.1.2" becomes "312". A null argument throws
            // NullPointerException because replace is called on it.
            versionCode = appVersion.replace(".", "");
            return this;
        }
    }

    public String buildUrl(){
        // With sop false, unset fields are not checked, and String.format renders a null field as
        // the text "null".
        return String.format(URL_FORMAT, oemCode, endPoint, versionCode);
    }

    private UpdateUrl (Builder builder ){
        sop = builder.sop;
        versionCode = builder.versionCode;
        oemCode = builder.oemCode;
        endPoint = builder.endPoint;
        supportSrsUpdate = builder.supportSrsUpdate;
        supportAddonUpdate = builder.supportAddonUpdate;
        code = builder.code;
        version = builder.version;
        // The check uses fields already copied from the builder, so build() throws instead of
        // returning an object whose URL lacks a part.
        if(sop &&
                (StringUtils.isEmpty(versionCode) ||
                StringUtils.isEmpty(oemCode) ||
                StringUtils.isEmpty(endPoint))
        ){
            throw new IllegalArgumentException("version, oemCode or endPoint is null");
        }
    }
}
