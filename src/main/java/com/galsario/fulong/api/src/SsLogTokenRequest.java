/*
 * Requests the log token for one support session of a team (action ss_log_token, code 133) and
 * reads the reply as FulongSSLogTokenJson.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongSSLogTokenJson;

import java.lang.reflect.Type;
import java.util.Locale;

public class SsLogTokenRequest extends BaseApi {

    public SsLogTokenRequest(FulongContext config, String teamCode, String supportSessionId) {
        super(config);
        // Both ids are inserted as given: team 'T1' and session '42' give
        // 'teams/T1/service_desk/support_sessions/42/log_token'.
        setPath(String.format(Locale.getDefault(),
                "teams/%s/service_desk/support_sessions/%s/log_token", teamCode, supportSessionId));
    }

    @Override
    public int getApiCode() {
        return 133;
    }

    @Override
    public Type getResponseType() {
        return FulongSSLogTokenJson.class;
    }

    @Override
    public String getActionName() {
        return "ss_log_token";
    }
}
