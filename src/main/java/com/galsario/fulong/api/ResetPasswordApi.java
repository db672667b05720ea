/*
 * Builds a token-less request to "user/resetpw/<email>", with the email Base64-encoded into the
 * path.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;

import java.util.Locale;

public class ResetPasswordApi extends BaseApi {

    public ResetPasswordApi(final FulongContext s, String email) {
        super(s);
        // Standard Base64 with padding over the string's default-charset bytes, e.g. "a@b" gives
        // "YUBi".
        String encodedEmail = com.google.common.io.BaseEncoding.base64().encode(email.getBytes());
        String path = String.format(Locale.US, "user/resetpw/%s", encodedEmail);
        this.setPath(path);
    }


    @Override
    public int getApiCode() {
        return API_RESET_PW;
    }


    @Override
    public String getActionName() {
        return "reset_pw";
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }


}
