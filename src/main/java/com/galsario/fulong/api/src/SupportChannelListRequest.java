/*
 * Builds the request that lists the support channels of one team, decoded as
 * FulongChannelListJson. The team id is put into the path.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongChannelListJson;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Get support channel list
 */
public class SupportChannelListRequest extends BaseApi {

    @Override
    public int getApiCode() {
        return 87;
    }

    @Override
    public Type getResponseType() {
        return FulongChannelListJson.class;
    }

    @Override
    public String getActionName() {
        return "support_channel_list";
    }

    public SupportChannelListRequest(FulongContext context, String teamId) {
        super(context);

        // This path starts with a slash, so team "7" gives
        // "/teams/7/service_desk/support_channels".
        setPath(String.format(Locale.getDefault(), "/teams/%s/service_desk/support_channels", teamId));
    }

}
