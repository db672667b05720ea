/*
 * Builds the POST request that registers this device on the "client" path, with API code 31 and
 * action "init_src". The private constructor forces creation through InitSrcRequestBuilder. Its
 * constructor fills in the device identity, platform, MAC address and capability fields. Its
 * setters add optional fields, and build then returns that same instance.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.FulongEnv;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.executor.ExecutorRequest;

/**
 * InitSRC. initial SRC
 */
public class InitSrcRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 31;
    }

    @Override
    public String getActionName() {
        return "init_src";
    }

    @Override
    public ExecutorRequest.HttpMethod getHttpMethod() {
        return ExecutorRequest.HttpMethod.POST;
    }

    /**
     * Private so that every instance passes through the builder constructor, which is the only
     * place the required device fields are added.
     */
    private InitSrcRequest(FulongContext context) {
        super(context);
        setPath("client");
    }

    /**
     * Builder for InitSrcRequest
     */
    public static class InitSrcRequestBuilder {
        private InitSrcRequest request;

        public InitSrcRequestBuilder(FulongContext context) {
            request = new InitSrcRequest(context);
            request.addParam("dev_uuid", context.getDevUuid());
            request.addParam("name", context.getDevName());
            // Prefixes the OS version with "android/", so a version string of "13" goes out as
            // "android/13".
            request.addParam("platform", String.format("android/%s", FulongEnv.getInstance().getDeviceInfo().getOsVersion()));
            request.addParam("macaddr", FulongEnv.getInstance().getDeviceInfo().getMacAddress());
            // The capability is sent twice: its numeric value as a decimal string (made by
            // concatenating with an empty string), and its hex form.
            request.addParam("capability", "" + context.getCapability().getValue());
            request.addParam("capability_hex", context.getCapability().getHex());
        }

        public InitSrcRequestBuilder setAesKey(String aesKey) {
            // A null key is skipped, so aes_key is left out rather than added; the infra, public
            // key and on-premise setters use the same guard.
            if (aesKey != null) {
                request.addParam("aes_key", aesKey);
            }

            return this;
        }

        /**
         * Hands back the builder's own instance, so setters called after build still change the
         * returned request.
         */
        public InitSrcRequest build() {
            return request;
        }

        public InitSrcRequestBuilder setInfraGenStatus(Integer infraGenStatus) {
            if (infraGenStatus != null) {
                request.addParam("infra_gen_status", "" + infraGenStatus);
            }

            return this;
        }

        public InitSrcRequestBuilder setPublicKey(String publicKey) {
            if (publicKey != null) {
                request.addParam("public_key", publicKey);
            }
            return this;
        }

        public InitSrcRequestBuilder setIpAddr(String ipAddr) {
            // No null guard here or in setRmmCode; the value is passed straight to addParam.
            request.addParam("ip_addr", ipAddr);
            return this;
        }

        public InitSrcRequestBuilder setOnPremiseHost(String onPremiseHost) {
            if (onPremiseHost != null) {
                request.addParam("on_premise_host", onPremiseHost);
            }
            return this;
        }

        public InitSrcRequestBuilder setRmmCode(String rmmCode) {
            request.addParam("rmm_code", rmmCode);
            return this;
        }
    }
}
