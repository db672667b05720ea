/*
 * Fetches vault data filtered by up to three optional strings and keeps the parsed reply for
 * getVault. The filters are set through VaultTaskBuilder, whose with* methods write directly into
 * the task it holds. On sequence 0 the request is submitted as sequence 1. On sequence 1 with code
 * 2 and response code 20200, the data is stored.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.VaultRequest;
import com.galsario.fulong.json.FulongVaultJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class VaultTask extends FulongTask {
    private String firstArg;

    private String secondArg;

    private String thirdArg;

    /**
     * Null until a 20200 reply is stored.
     */
    private FulongVaultJson vault;

    /**
     * Public, so a task made here without the builder sends all three filters as null.
     */
    public VaultTask(FulongContext context) {
        super(context);
    }

    public FulongVaultJson getVault() {
        return vault;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // firstArg goes to setJsonFilter, secondArg to setSecretFilter and thirdArg to
                // setTitleFilter, and unset ones are null.
                VaultRequest request = new VaultRequest.VaultRequestBuilder(getConfig())
                                                        .setJsonFilter(firstArg)
                                                        .setSecretFilter(secondArg)
                                                        .setTitleFilter(thirdArg)
                                                        .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type.
                                vault = (FulongVaultJson)response.getData();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }

    public static class VaultTaskBuilder {
        /**
         * Holds one task, and build returns that same instance every call, so later with* calls
         * still change it.
         */
        private VaultTask task;

        public VaultTaskBuilder(FulongContext context) {
            task = new VaultTask(context);
        }

        public VaultTask build() {
            return task;
        }

        public VaultTaskBuilder withFirstArg(String arg) {
            task.firstArg = arg;
            return this;
        }

        public VaultTaskBuilder withSecondArg(String arg) {
            task.secondArg = arg;
            return this;
        }

        public VaultTaskBuilder withThirdArg(String arg) {
            task.thirdArg = arg;
            return this;
        }
    }
}
