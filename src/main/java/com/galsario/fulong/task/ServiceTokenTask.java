/*
 * Creates a service token from category, kind, mode and status plus optional text fields, and
 * keeps the parsed token list from the reply. Builder collects the values, refuses to build while
 * any required one is unset, then copies them into a new task through package-level static
 * setters. Step 0 hands the fields to a NewTokenApi submitted as step 1; at step 1 with result 2,
 * code 20200 parses the JSON data into tokens and six other codes call sleep(2000L) as the retry
 * hook. Getters return null until that parse succeeds.
 */
package com.galsario.fulong.task;

import com.google.gson.JsonObject;
import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.NewTokenApi;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.json.FulongServiceTokensJson;
import com.galsario.fulong.json.FulongTokenSupportSessionJson;
import com.galsario.fulong.response.ApiResponse;

import java.util.List;

public class ServiceTokenTask extends FulongTask {

    /**
     * Null until a 20200 reply is parsed; the three getters return null while it is.
     */
    private FulongServiceTokensJson tokens;
    private Integer category;
    private int kind;
    private int mode;
    private int status;
    private String remark;
    private String alias;
    private String label;


    public static class Builder {
        /**
         * Integer so that null can mark an unset category; the int fields use -1 instead.
         */
        private Integer category;
        /**
         * -1 is the unset marker checked by build(), so -1 cannot be used as a real kind, mode or
         * status: setting -1 explicitly still fails the build.
         */
        private int kind = -1;
        private int mode = -1;
        private int status = -1;
        private String remark;
        private String alias;
        private String label;
        private FulongContext fulongContext;

        public Builder(FulongContext fulongContext) {
            this.fulongContext = fulongContext;
        }

        /**
         * Checks required fields in the order category, kind, mode, status and throws
         * IllegalArgumentException on the first one missing; each call creates a fresh task, so
         * one Builder can build several.
         */
        public ServiceTokenTask build() {
            if (category == null) {
                throw new IllegalArgumentException("category is empty");
            }
            if (kind == -1 ) {
                throw new IllegalArgumentException("kind is empty");
            }
            if (mode == -1) {
                throw new IllegalArgumentException("mode is empty");
            }
            if (status == -1) {
                throw new IllegalArgumentException("status is empty");
            }

            // label, alias and remark are optional and are copied even when null.
            ServiceTokenTask task = new ServiceTokenTask(fulongContext);
            ServiceTokenTask.setCategory(task, category);
            ServiceTokenTask.setKind(task, kind);
            ServiceTokenTask.setMode(task, mode);
            ServiceTokenTask.setStatus(task, status);
            ServiceTokenTask.setLabel(task, label);
            ServiceTokenTask.setAlias(task, alias);
            ServiceTokenTask.setRemark(task, remark);

            return task;
        }

        /**
         * Autoboxed into the Integer field, so any int, including -1 or 0, counts as set.
         */
        public Builder setCategory(int category) {
            this.category = category;
            return this;
        }

        public Builder setKind(int kind) {
            this.kind = kind;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }
    }

    /**
     * Private, so build() is the only way to obtain a task and every task has passed the
     * required-field checks.
     */
    private ServiceTokenTask(FulongContext fulongContext) {
        super(fulongContext);
    }

    static void setCategory(ServiceTokenTask task, Integer category) {
        task.category = category;
    }

    static void setKind(ServiceTokenTask task, int kind) {
        task.kind = kind;
    }

    static void setMode(ServiceTokenTask task, int mode) {
        task.mode = mode;
    }

    static void setStatus(ServiceTokenTask task, int status) {
        task.status = status;
    }

    static void setRemark(ServiceTokenTask task, String remark) {
        task.remark = remark;
    }

    static void setAlias(ServiceTokenTask task, String alias) {
        task.alias = alias;
    }

    static void setLabel(ServiceTokenTask task, String label) {
        task.label = label;
    }

    public FulongTokenSupportSessionJson getSupportSession() {
        return tokens != null ? tokens.getSupportSession() : null;
    }

    public FulongServiceTokenJson getToken() {
        return tokens != null ? tokens.getToken() : null;
    }

    public List<FulongServiceTokenJson> getTokens() {
        return tokens != null ? tokens.getTokens() : null;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int result, ApiResponse resp) {
        switch (step) {
            case 0:
                // Field-to-setter pairing as written: label goes to setToken, alias to setTeamCode
                // and remark to setTargetDevUuid, while category, mode, kind and status go to
                // setters of the same names.
                submitRequest(1, new NewTokenApi.Builder(this.getConfig())
                        .setCategory(category)
                        .setMode(mode)
                        .setKind(kind)
                        .setStatus(status)
                        .setToken(label)
                        .setTeamCode(alias)
                        .setTargetDevUuid(remark)
                        .build()
                );
                break;

            case 1:
                switch (result) {
                    case 2:
                        switch (resp.getCode()) {
                            case 20200:
                                // resp.getData() must be a JsonObject here, or the cast throws
                                // ClassCastException.
                                tokens = GsonHolder.getGson().fromJson((JsonObject) resp.getData(), FulongServiceTokensJson.class);
                                break;

                            case 40402:
                            case 40416:
                            case 40417:
                            case 41401:
                            case 41403:
                            case 41404:
                                // do retry
                                sleep(2000L);
                                break;
                        }
                        break;
                }

                break;
        }

        return super.onResult(step, api, result, resp);
    }
}
