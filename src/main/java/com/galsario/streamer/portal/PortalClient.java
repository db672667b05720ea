/*
 * Contract a portal client fulfils: log in with an account and options, toggle silent mode and log
 * out; the factory builds one per context and listener.
 */
package com.galsario.streamer.portal;

import android.content.Context;

import com.galsario.streamer.account.AccountInfo;

public interface PortalClient {

    enum PortalAuthType {
        SOS,
        CSRS,
        RMM,
    }

    interface PortalClientFactory {
        PortalClient create(Context context, PortalListener callback);
    }

    void loginWith(AccountInfo info, AuthOption option);

    void setSilent(boolean enabled);

    void logout();
}
