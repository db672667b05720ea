/*
 * Fetches one support session of a team by its ids and reads the reply as FulongSupportSessionJson
 * (action ss_info, code 101).
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSupportSessionJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SupportSessionInfoRequest extends BaseApi {

    public SupportSessionInfoRequest(FulongContext config, String teamCode, String supportSessionId) {
        super(config);
        // The ids are inserted as given; 'T1' and '42' give
        // 'teams/T1/service_desk/support_sessions/42', the prefix that the other support session
        // paths extend.
        setPath(String.format(Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s",
                teamCode, supportSessionId));
    }

    @Override
    public int getApiCode() {
        return 101;
    }

    @Override
    public Type getResponseType() {
        return FulongSupportSessionJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_info";
    }
}
