package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.TagInfoRequest;
import com.galsario.fulong.json.FulongTagInfoJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;
import com.galsario.http.utils.StringUtils;

/**
 * Looks up a tag by name. The constructor is private, so tagType is always 1, 2 or 3, depending on
 * the factory used.
 */
public class TagInfoTask extends FulongTask {
    private final String tagName;

    private final int tagType;

    private FulongTagInfoJson tagInfo;

    private TagInfoTask(FulongContext context, String tagName, int tagType) {
        super(context);
        this.tagName = tagName;
        this.tagType = tagType;
    }

    /**
     * Names that StringUtils.isEmpty flags are rejected before a task exists. All three factories
     * apply the same check.
     */
    public static TagInfoTask createTypeThree(FulongContext context, String name) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name is empty");
        }
        // createTypeThree uses 3, createTypeOne 1 and createTypeTwo 2, so the numbers do not
        // follow declaration order.
        return new TagInfoTask(context, name, 3);
    }

    public static TagInfoTask createTypeOne(FulongContext context, String name) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name is empty");
        }
        return new TagInfoTask(context, name, 1);
    }

    public static TagInfoTask createTypeTwo(FulongContext context, String name) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name is empty");
        }
        return new TagInfoTask(context, name, 2);
    }

    public FulongTagInfoJson getTagInfo() {
        return tagInfo;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // tagType is passed as an int. It is not turned into text the way ids are in the
                // other tasks.
                TagInfoRequest request = new TagInfoRequest(getConfig(), tagName, tagType);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        // tagInfo is assigned only for code 2 with inner code 20200. Otherwise
                        // getTagInfo returns null or an earlier value.
                        switch (response.getCode()) {
                            case 20200:
                                tagInfo = (FulongTagInfoJson)response.getData();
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
}
