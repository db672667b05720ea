/*
 * Reads the vault from 'user/vault' with optional title, secret and JSON filters, and reads the
 * reply as FulongVaultJson (action get_vault, code 125). The private constructor only sets the
 * path. The nested builder creates the request, each setter adds one filter as a query parameter,
 * and build returns that same instance.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongVaultJson;

import java.lang.reflect.Type;

/**
 * Fulong get vault API
 */

public class VaultRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 125;
    }

    @Override
    public Type getResponseType() {
        return FulongVaultJson.class;
    }

    @Override
    public String getActionName() {
        return "get_vault";
    }

    private VaultRequest(FulongContext config) {
        super(config);
        setPath("user/vault");
    }

    public static class VaultRequestBuilder {

        private VaultRequest request;

        public VaultRequestBuilder(FulongContext context) {
            request = new VaultRequest(context);
        }

        public VaultRequest build() {
            return request;
        }

        /**
         * Only null is skipped: an empty string is still passed to addQueryParam, unlike setters
         * elsewhere that check StringUtils.isEmpty.
         */
        public VaultRequestBuilder setJsonFilter(String jsonFilter) {
            if (jsonFilter != null) {
                request.addQueryParam("json_filter", jsonFilter);
            }
            return this;
        }

        public VaultRequestBuilder setSecretFilter(String secretFilter) {
            if (secretFilter != null) {
                request.addQueryParam("secret_filter", secretFilter);
            }
            return this;
        }

        public VaultRequestBuilder setTitleFilter(String titleFilter) {
            if (titleFilter != null) {
                request.addQueryParam("title_filter", titleFilter);
            }
            return this;
        }
    }
}
