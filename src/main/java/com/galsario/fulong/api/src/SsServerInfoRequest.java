/*
 * Fetches the server info of one support session of a team and reads the reply as
 * FulongSSServerInfoJson (action ss_server_info, code 102).
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSServerInfoJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SsServerInfoRequest extends BaseApi {

    public SsServerInfoRequest(FulongContext config, int teamCode, int supportSessionId) {
        super(config);
        // The int ids are formatted with %s, which prints them through toString without locale
        // grouping: 12 and 345 give 'teams/12/service_desk/support_sessions/345/server'.
        setPath(String.format(Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/server",
                teamCode, supportSessionId));
    }

    @Override
    public int getApiCode() {
        return 102;
    }

    @Override
    public Type getResponseType() {
        return FulongSSServerInfoJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_server_info";
    }
}
