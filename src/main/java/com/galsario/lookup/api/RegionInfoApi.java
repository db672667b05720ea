/*
 * Describes the region-info request: a GET to /api/v1/region with request code 1002, parsed as
 * RegionInfoJson. RegionInfoBuilder creates the only instance and pre-fills build_mode official,
 * dev_uuid and version; setRegionCode adds the region. Every value goes through BaseApi.setHeader
 * and becomes a request param.
 */
package com.galsario.lookup.api;

import com.galsario.lookup.json.RegionInfoJson;
import v4.AppInfo;
import x4.ApiSpec;

import java.lang.reflect.Type;

public class RegionInfoApi extends BaseApi implements ApiSpec {

    @Override
    public String getPath() {
        return "/api/v1/region";
    }

    @Override
    public int getRequestCode() {
        return 1002;
    }

    @Override
    public Type getResponseType() {
        return RegionInfoJson.class;
    }

    @Override
    public String getApiName() {
        return "region_info";
    }

    private RegionInfoApi() {
        // Private
    }

    /**
     * build() returns the same instance each time, so setters called after it still change that
     * request. The base URL comes separately through setBaseUrl.
     */
    public static class RegionInfoBuilder {
        private RegionInfoApi api;

        public RegionInfoBuilder() {
            api = new RegionInfoApi();
            setBuildMode("official");
            setDevUuid(AppInfo.getInstance().getDevUuid());
            setVersion(AppInfo.getInstance().getVersion());
        }

        public RegionInfoApi build() {
            return api;
        }

        public RegionInfoBuilder setBuildMode(String buildMode) {
            api.setHeader("build_mode", buildMode);
            return this;
        }

        public RegionInfoBuilder setOemCode(String oem) {
            api.setHeader("oem_code", oem);
            return this;
        }

        public RegionInfoBuilder setRegionCode(String region) {
            // region_code has no default from the constructor; it is sent only when set, and a
            // null region is dropped by setHeader.
            api.setHeader("region_code", region);
            return this;
        }

        public RegionInfoBuilder setDevUuid(String devUuid) {
            api.setHeader("dev_uuid", devUuid);
            return this;
        }

        public RegionInfoBuilder setVersion(String version) {
            api.setHeader("version", version);
            return this;
        }
    }

}
