/*
 * Builds a token-less POST to "user" that registers an email and password. When the context's
 * key-store info is present and enabled, both password fields are encrypted with a KeyEncryptor
 * built from the stored key, and the auth method and index are sent with them. Otherwise both
 * passwords are sent as given.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.keystore.KeyEncryptor;
import com.galsario.fulong.keystore.KeyStoreInfo;

public class SignupApi extends BaseApi {


    /**
     * Kept from the constructor arguments and read only inside the constructor.
     */
    private String email;
    private String password;
    private String passwordConfirmation;

    public SignupApi(final FulongContext s, String email, String password, String passwordConfirmation) {
        super(s);
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;

        this.setPath("user");

        addParam("email", this.email);

        //for KeyStore role
        KeyStoreInfo keyStoreInfo = s.getAuthInfo().getKeyStoreInfo();
        // auth_m and auth_i are sent only in this branch, and the password and its confirmation
        // are encrypted by the same KeyEncryptor instance.
        if (keyStoreInfo != null && keyStoreInfo.isEnabled()) {
            addParam("auth_m", keyStoreInfo.getAuthMethod());
            addParam("auth_i", String.valueOf(keyStoreInfo.getAuthIndex()));
            KeyEncryptor keyEncryptor = new KeyEncryptor(keyStoreInfo.getKeyBytes(), 256);
            String encPassword = keyEncryptor.encrypt(this.password);
            String encConfirm = keyEncryptor.encrypt(this.passwordConfirmation);
            addParam("password", encPassword);
            addParam("password_confirmation", encConfirm);
        }else{
            addParam("password", this.password);
            addParam("password_confirmation", this.passwordConfirmation);
        }
    }

    @Override
    public int getApiCode() {
        return API_SIGNUP;
    }

    @Override
    public String getActionName() {
        return "signup";
    }

    @Override
    public boolean isTokenRequired() {
        return false;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
}
