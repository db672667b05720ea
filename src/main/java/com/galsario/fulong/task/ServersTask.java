/*
 * Fetches a server list with one SrsListRequest whose parameters come from ServersTaskBuilder. The
 * builder collects level, output mode, tag and limit. build passes the builder to the private
 * constructor, which copies these values through the static getters and rejects a missing output
 * mode. onResult sends the request at step 0 and stores the returned list on a 20200 code at step
 * 1. Level2 and OutputMode map enum constants to the ints the request takes.
 */
package com.galsario.fulong.task;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.SrsListRequest;
import com.galsario.fulong.json.FulongServersJson;
import com.galsario.fulong.response.ApiResponse;

public class ServersTask extends FulongTask {

    private static final int LEVEL_TYPE = 1;
    private static final int LIMIT_TYPE = 2;

    /**
     * Mutable collector; each with* method overwrites the previous value and returns the same
     * builder for chaining.
     */
    public static class ServersTaskBuilder {
        private FulongContext client;
        private Level2 level;
        private String tag;
        private Integer outputMode;
        private Integer limit;

        public ServersTaskBuilder(FulongContext client) {
            this.client = client;
        }

        public ServersTask build() {
            return new ServersTask(this);
        }

        public ServersTaskBuilder withLimit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public ServersTaskBuilder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ServersTaskBuilder withLevel(Level2 level) {
            this.level = level;
            return this;
        }

        /**
         * Stores the enum's int value at once, so a null mode throws NullPointerException here
         * rather than at build.
         */
        public ServersTaskBuilder withOutputMode(OutputMode mode) {
            this.outputMode = OutputMode.getRawValue(mode);
            return this;
        }

        /**
         * Static getters the task constructor uses to read the builder's fields.
         */
        static Integer getLimit(ServersTaskBuilder builder) {
            return builder.limit;
        }

        static FulongContext getClient(ServersTaskBuilder builder) {
            return builder.client;
        }

        static String getTag(ServersTaskBuilder builder) {
            return builder.tag;
        }

        static Level2 getLevel(ServersTaskBuilder builder) {
            return builder.level;
        }

        static Integer getOutputMode(ServersTaskBuilder builder) {
            return builder.outputMode;
        }

    }

    public static class ServersTaskFlags {
        public static final int BIT_1 = 1;
        public static final int BIT_2 = 2;
        public static final int BIT_4 = 4;
        public static final int BIT_8 = 8;
    }

    /**
     * Null until a 20200 reply is received.
     */
    private FulongServersJson servers;

    private Level2 level;
    private Integer outputMode;
    private String tag;
    private Integer limit;

    public FulongServersJson getServers() {
        return servers;
    }

    @Override
    protected boolean onResult(int result, BaseApi request, int executeResult, ApiResponse cb) {
        switch (result) {
            case 0: {
                // Level must have been set, since Level2.getRawValue reads its value directly.
                // limit is passed to setCategory and the output mode to setSimpleMode as they
                // stand.
                submitRequest(1, new SrsListRequest.SrsListRequestBuilder(getConfig())
                        .setShareMode(Level2.getRawValue(level))
                        .setSimpleMode(outputMode)
                        .setGroup(tag)
                        .setCategory(limit)
                        .build());
                break;
            }
            case 1: {
                // Codes are read only when executeResult is 2.
                if (executeResult != 2) {
                    break;
                }
                switch (cb.getCode()) {
                    case 20200:
                        servers = (FulongServersJson) cb.getData();
                        break;

                    case 40402:
                    case 40417:
                    case 40422:
                    case 41401:
                    case 41403:
                    case 41404:
                    case 42404:
                        setDoDelay(2000L);
                        break;
                }
                break;
            }
        }

        return super.onResult(result, request, executeResult, cb);
    }

    private ServersTask(ServersTaskBuilder builder) {
        super(ServersTaskBuilder.getClient(builder));

        this.level = ServersTaskBuilder.getLevel(builder);
        this.outputMode = ServersTaskBuilder.getOutputMode(builder);
        // outputMode can only be null if withOutputMode was never called, because that method
        // always stores a non-null int; build therefore fails with IllegalArgumentException.
        if (this.outputMode == null) throw new IllegalArgumentException(
                "mSimpleMode should not be NULL");
        this.tag = ServersTaskBuilder.getTag(builder);
        this.limit = ServersTaskBuilder.getLimit(builder);
    }

    /**
     * Each constant carries the int sent as share mode: ZERO gives 0, ONE gives 1, TWO gives 2.
     */
    public enum Level2 {
        ZERO(0),
        ONE(1),
        TWO(2);

        private final int value;

        private Level2(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Package-level access to the same int that getValue returns publicly.
         */
        static int getRawValue(Level2 level) {
            return level.value;
        }
    }

    /**
     * Each constant carries the int sent as simple mode; for example, SIMPLE gives 1.
     */
    public enum OutputMode {
        VERBOSE(0),
        SIMPLE(1),
        COMPACT(2);

        private final int value;

        private OutputMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        static int getRawValue(OutputMode mode) {
            return mode.value;
        }
    }

}
