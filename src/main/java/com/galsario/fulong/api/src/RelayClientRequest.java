/*
 * Looks up one relay by id and reads the reply as FulongRelayInfoJson (action relay_client, code
 * 9). The id is percent-encoded and placed in one of two paths, chosen by the relay type held in
 * the context.
 */
package com.galsario.fulong.api.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.json.FulongRelayInfoJson;
import com.galsario.fulong.relay.RelayType;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Locale;

public class RelayClientRequest extends BaseApi {

    public RelayClientRequest(FulongContext config, String relayId) {
        super(config);

        try {
            // Spaces end up as %20 rather than '+': 'r 1' becomes 'r%201'.
            relayId = URLEncoder.encode(relayId, "UTF-8").replace("+",
                    "%20");

            // Matches 'SMX' in any letter case, such as 'smx', and then uses 'relay/smc/'; any
            // other value, including null, falls through to 'relay/srs/'.
            if (RelayType.SMX.name().equalsIgnoreCase(config.getRelayType()))
                setPath(String.format(Locale.US, "relay/smc/%s", relayId));
            else
                setPath(String.format(Locale.US, "relay/srs/%s", relayId));

        } catch (UnsupportedEncodingException e) {
            // A null relayId throws from encode and is only logged, so the constructor ends
            // without calling setPath.
            log.error("Exception\n", e);
        } catch (Exception e) {
            log.error("Exception\n", e);
        }
    }

    @Override
    public int getApiCode() {
        return 9;
    }

    @Override
    public Type getResponseType() {
        return FulongRelayInfoJson.class;
    }

    @Override
    public String getActionName() {
        return "relay_client";
    }
}
