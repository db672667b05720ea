/*
 * Describes the lookup request: a GET to /api/v1/lookup with request code 1001 and response type
 * LookupJson. LookupBuilder creates the only instance and pre-fills purpose signin, build_mode
 * official, dev_uuid and version; setEmail adds an email. All of these go through
 * BaseApi.setHeader and so become request params.
 */
package com.galsario.lookup.api;

import com.galsario.lookup.json.LookupJson;
import v4.AppInfo;
import x4.ApiSpec;

import java.lang.reflect.Type;

public class LookupApi extends BaseApi implements ApiSpec {

    @Override
    public String getPath() {
        return "/api/v1/lookup";
    }

    @Override
    public int getRequestCode() {
        return 1001;
    }

    @Override
    public Type getResponseType() {
        return LookupJson.class;
    }

    @Override
    public String getApiName() {
        return "lookup";
    }

    private LookupApi() {
        // Private
    }

    /**
     * build() returns the builder's single instance, so later setter calls still modify it. The
     * base URL is set on it separately with setBaseUrl.
     */
    public static class LookupBuilder {
        private LookupApi api;

        public LookupBuilder() {
            api = new LookupApi();
            // Calling a setter again adds the name a second time; whether it replaces the default
            // depends on HttpRequest.Builder.addParam.
            setPurpose("signin");
            setBuildMode("official");
            setDevUuid(AppInfo.getInstance().getDevUuid());
            setVersion(AppInfo.getInstance().getVersion());
        }

        public LookupApi build() {
            return api;
        }

        public LookupBuilder setEmail(String email) {
            // A null email is ignored by setHeader, so the request then goes out without an email
            // param.
            api.setHeader("email", email);
            return this;
        }

        public LookupBuilder setBuildMode(String buildMode) {
            api.setHeader("build_mode", buildMode);
            return this;
        }

        public LookupBuilder setOemCode(String oem) {
            api.setHeader("oem_code", oem);
            return this;
        }

        public LookupBuilder setPurpose(String purpose) {
            api.setHeader("purpose", purpose);
            return this;
        }

        public LookupBuilder setDevUuid(String devUuid) {
            api.setHeader("dev_uuid", devUuid);
            return this;
        }

        public LookupBuilder setVersion(String version) {
            api.setHeader("version", version);
            return this;
        }
    }

}
