package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongTeamsJson;
import com.galsario.http.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * A null or empty code requests "team". Any other code requests "team/<encoded code>", with spaces
 * sent as "%20".
 */
public class TeamApi extends BaseApi {

    public TeamApi(final FulongContext s, String code) {
        super(s);
        if (!StringUtils.isEmpty(code)) {
            try {
                String pair = URLEncoder.encode(code, "UTF-8").replace("+", "%20");
                String path = String.format(Locale.US, "team" + "/%s", pair);
                this.setPath(path);
            } catch (UnsupportedEncodingException e) {
                log.error("Exception\n", e);
            } catch (Exception e) {
                log.error("Exception\n", e);
            }

        } else {
            this.setPath("team");
        }

    }


    @Override
    public int getApiCode() {
        return API_TEAM;
    }

    @Override
    public Type getResponseType() {
        return FulongTeamsJson.class;
    }

    @Override
    public String getActionName() {
        return "team";
    }

}
