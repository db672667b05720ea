/*
 * Lists the support sessions of one team on a given channel and reads the reply as
 * FulongSSListJson (action ss_list, code 89).
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSListJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SsListRequest extends BaseApi {

    public SsListRequest(FulongContext config, String teamCode, String channel) {
        super(config);
        // teamCode is inserted as given, so a null becomes the text 'null', as in
        // 'teams/null/service_desk/support_sessions'; channel goes into the query.
        setPath(String.format(Locale.getDefault(), "teams/%s/service_desk/support_sessions", teamCode));
        addQueryParam("channel", channel);
    }

    @Override
    public int getApiCode() {
        return 89;
    }

    @Override
    public Type getResponseType() {
        return FulongSSListJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_list";
    }
}
