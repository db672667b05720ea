/*
 * Requests the server list on the path 'servers' (action srs_list, code 7) and reads the reply as
 * FulongServersJson. Options are collected in the nested builder, and build passes it to the
 * private constructor, which copies them and turns them into query parameters in one pass.
 * dev_uuid, share_mode and simple_mode are always sent; group and category only when set. The
 * constructor reads the builder's fields through its package-private static getters.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongServersJson;
import util2.StringUtils;

import java.lang.reflect.Type;

public class SrsListRequest extends BaseApi {

    private String group;
    private int shareMode;
    private Integer clientVersion;
    private Integer category;

    private SrsListRequest(SrsListRequestBuilder builder) {
        super(SrsListRequestBuilder.getConfig(builder));
        setPath("servers");

        // shareMode is a primitive, so a builder that never called setShareMode sends
        // share_mode=0.
        shareMode = SrsListRequestBuilder.getShareMode(builder);

        // The builder's simpleMode is stored in clientVersion and sent as simple_mode. It has no
        // default, so build throws IllegalArgumentException unless setSimpleMode got a non-null
        // value; setSimpleMode(1) yields simple_mode=1.
        clientVersion = SrsListRequestBuilder.getSimpleMode(builder);
        if (clientVersion == null) {
            throw new IllegalArgumentException("Client version should not be NULL");
        }

        group = SrsListRequestBuilder.getGroup(builder);
        category = SrsListRequestBuilder.getCategory(builder);

        addQueryParam("dev_uuid", SrsListRequestBuilder.getConfig(builder).getDevUuid());
        addQueryParam("share_mode", String.valueOf(shareMode));
        addQueryParam("simple_mode", String.valueOf(clientVersion));

        // group is left out when null or empty and category when null, while a category of 0 is
        // sent as "0".
        if (!StringUtils.isEmpty(group)) {
            addQueryParam("group", group);
        }

        if (category != null) {
            addQueryParam("category", String.valueOf(category));
        }
    }

    @Override
    public int getApiCode() {
        return 7;
    }

    @Override
    public Type getResponseType() {
        return FulongServersJson.class;
    }

    @Override
    public String getActionName() {
        return "srs_list";
    }

    public static class SrsListRequestBuilder {
        private FulongContext config;
        private String group;
        private Integer category;
        private int shareMode;
        private Integer simpleMode;

        public SrsListRequestBuilder(FulongContext config) {
            this.config = config;
        }

        /**
         * Each call constructs a new request from the current settings, so later setter calls
         * don't change requests already built.
         */
        public SrsListRequest build() {
            return new SrsListRequest(this);
        }

        public SrsListRequestBuilder setCategory(Integer category) {
            this.category = category;
            return this;
        }

        public SrsListRequestBuilder setGroup(String group) {
            this.group = group;
            return this;
        }

        public SrsListRequestBuilder setShareMode(int shareMode) {
            this.shareMode = shareMode;
            return this;
        }

        public SrsListRequestBuilder setSimpleMode(Integer simpleMode) {
            this.simpleMode = simpleMode;
            return this;
        }

        static Integer getCategory(SrsListRequestBuilder b) {
            return b.category;
        }

        static FulongContext getConfig(SrsListRequestBuilder b) {
            return b.config;
        }

        static String getGroup(SrsListRequestBuilder b) {
            return b.group;
        }

        static int getShareMode(SrsListRequestBuilder b) {
            return b.shareMode;
        }

        static Integer getSimpleMode(SrsListRequestBuilder b) {
            return b.simpleMode;
        }
    }
}
