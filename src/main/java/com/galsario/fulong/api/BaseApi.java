/*
 * Base for every request class in this package: it extends ExecutorRequest to get the base-URL,
 * path and parameter setters used here, and it serves as the executor's callback for its own
 * result. The constructor copies region, base URL (server URL plus API_PATH), device id, app
 * version, certificate check and a language tag from the FulongContext, and attaches the auth
 * token only when isTokenRequired() is true. Subclasses set a path and parameters in their
 * constructors and override the hook methods. When the executor finishes, onResult builds an
 * ApiResponse from getResponseType() and isStrictCheck(), logs it, and hands it to the registered
 * ResponseCallback.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.ExecutorRequest;
import com.galsario.fulong.executor.TaskExecutor;
import com.galsario.fulong.response.ApiResponse;
import util2.StringUtils;

import java.lang.reflect.Type;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseApi extends ExecutorRequest implements TaskExecutor.ExecutorCallback {

    /**
     * One logger shared by every subclass through this protected field, named by a fixed string
     * rather than by the class.
     */
    protected static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    /**
     * Integer codes returned by getApiCode(); the values are not contiguous, and one value is
     * repeated: API_SYS_CRISIS_XML and CODE_100 are both 100.
     */
    public final static int API_NONE = 0;
    public final static int API_SIGNUP = 1;
    public final static int API_LOGIN = 2;
    public final static int API_CODE_3 = 3;
    public final static int API_CODE_4 = 4;
    public final static int API_CODE_5 = 5;
    public final static int API_CODE_6 = 6;
    public final static int API_CODE_7 = 7;
    public final static int API_CODE_8 = 8;
    public final static int API_CODE_9 = 9;
    public final static int API_CODE_10 = 10;
    public final static int API_IAP = 11;
    public final static int API_CODE_12 = 12;
    public final static int API_CODE_13 = 13;
    public final static int API_RESET_PW = 14;
    public final static int API_CODE_15 = 15;
    public final static int API_CODE_16 = 16;
    public final static int API_UNLINK_SRS = 17;
    public final static int API_CODE_18 = 18;
    public final static int API_EVENT = 19;
    public final static int API_CODE_20 = 20;
    public final static int API_CODE_21 = 21;
    public final static int API_CODE_22 = 22;
    public final static int API_CODE_23 = 23;
    public final static int API_CODE_24 = 24;
    public final static int API_CODE_25 = 25;
    public final static int API_CODE_26 = 26;
    public final static int API_CODE_27 = 27;
    public final static int API_CODE_28 = 28;
    public final static int API_CODE_29 = 29;
    public final static int API_CODE_30 = 30;
    public final static int API_CODE_31 = 31;
    public final static int API_CODE_32 = 32;
    public final static int API_NEW_TOKEN = 33;
    public final static int API_CODE_34 = 34;
    public final static int API_CODE_35 = 35;
    public final static int API_RM_TOKEN = 36;
    public final static int API_CODE_37 = 37;
    public final static int API_TEAM = 38;
    public final static int API_CODE_39 = 39;
    public final static int API_CODE_40 = 40;
    public final static int API_CODE_41 = 41;
    public final static int API_CODE_42 = 42;
    public final static int API_CODE_43 = 43;
    public final static int API_CODE_44 = 44;
    public final static int API_CODE_45 = 45;
    public final static int API_UPLOAD_LOG = 46;
    public final static int API_UPLOAD_RESULT = 47;
    public final static int API_CODE_48 = 48;
    public final static int API_CODE_49 = 49;
    public final static int API_CODE_53 = 53;
    public final static int API_CODE_54 = 54;
    public final static int API_CODE_56 = 56;
    public final static int API_CODE_59 = 59;
    public final static int API_CODE_62 = 62;
    public final static int API_CODE_65 = 65;
    public final static int API_CODE_66 = 66;
    public final static int API_CODE_69 = 69;
    public final static int API_CODE_71 = 71;
    public final static int API_CODE_72 = 72;
    public final static int API_CODE_73 = 73;
    public final static int API_CODE_77 = 77;
    public final static int API_CODE_78 = 78;
    public final static int API_CODE_79 = 79;
    public final static int API_CODE_80 = 80;
    public final static int API_CODE_81 = 81;
    public final static int API_CODE_82 = 82;
    public final static int API_CODE_83 = 83;
    public final static int API_CODE_84 = 84;
    public final static int API_CODE_86 = 86;
    public final static int API_CODE_87 = 87;
    public final static int API_CODE_88 = 88;
    public final static int API_CODE_89 = 89;
    public final static int API_CODE_90 = 90;
    public final static int API_CODE_91 = 91;
    public final static int API_CODE_92 = 92;
    public final static int API_CODE_93 = 93;
    public final static int API_CODE_94 = 94;
    public final static int API_CODE_95 = 95;
    public final static int API_CODE_96 = 96;
    public final static int API_CODE_97 = 97;
    public final static int API_CODE_98 = 98;
    public final static int API_CODE_99 = 99;
    public final static int API_SYS_CRISIS_XML = 100;
    public final static int API_CODE_101 = 101;
    public final static int API_CODE_102 = 102;
    public final static int API_CODE_103 = 103;
    public final static int API_CODE_104 = 104;
    public final static int API_CODE_105 = 105;
    public final static int API_CODE_106 = 106;

    public final static int API_CODE_107 = 107;
    public final static int API_CODE_108 = 108;
    public final static int API_CODE_109 = 109;
    public final static int API_CODE_110 = 110;
    public final static int API_CODE_111 = 111;
    public final static int API_CODE_112 = 112;
    public final static int API_CODE_113 = 113;
    public final static int API_CODE_114 = 114;
    public final static int API_CODE_115 = 115;
    public final static int API_CODE_116 = 116;
    public final static int API_CODE_117 = 117;

    public final static int API_CODE_118 = 118;
    public final static int API_CODE_119 = 119;
    public final static int API_CODE_120 = 120;
    public final static int API_CODE_121 = 121;
    public final static int API_CODE_122 = 122;
    public final static int API_CODE_123 = 123;
    public final static int API_CODE_124 = 124;
    public final static int API_CODE_125 = 125;
    public final static int API_CODE_126 = 126;
    public final static int API_CODE_127 = 127;
    public final static int API_CODE_128 = 128;
    public final static int API_CODE_129 = 129;
    public final static int API_CODE_130 = 130;
    public final static int API_CODE_131 = 131;
    public final static int API_CODE_132 = 132;
    public final static int API_CODE_133 = 133;
    public final static int API_CODE_134 = 134;
    public final static int API_CODE_135 = 135;
    public final static int API_CODE_137 = 137;
    public final static int API_CODE_138 = 138;
    public final static int API_CODE_139 = 139;
    public final static int API_CODE_145 = 145;
    public final static int API_CODE_148 = 148;
    public final static int API_CODE_149 = 149;
    public final static int API_CODE_150 = 150;
    public final static int API_CODE_151 = 151;

    /**
     * Same value as API_SYS_CRISIS_XML, so the two cannot both be case labels in one switch
     * statement.
     */
    public final static int CODE_100 = 100;

    public final static int CODE_2001 = 2001;
    public final static int CODE_2002 = 2002;

    /**
     * The only two values onResult passes as resultCode to ResponseCallback.onApiResult.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    /**
     * Appended to the context's server URL to form the default base URL in the constructor.
     */
    public static final String API_PATH = "/api/fulong/v3/";
    public static final String LOG_API_PATH = "/api/log/v1/";

    /**
     * Set after construction through setCallback; while it is null, onResult drops the response
     * and returns false.
     */
    private ResponseCallback callback;
    /**
     * Context the request was built from; onHostFailed also uses it to record host failures.
     */
    private final FulongContext session;

    /**
     * Subclasses override this to identify themselves; the base value 0 equals API_NONE, and
     * logResult prints it for any class that does not override it.
     */
    public int getApiCode() {
        return 0;
    }

    /**
     * Writes one line per result with the action name, API code, instance hash, and the response
     * message, code and HTTP result; nothing is written unless the executor's log switch is on.
     */
    private void logResult(ApiResponse obj) {
        if (!TaskExecutor.isLogEnabled()) {
            return;
        }
        log.info("API:{}({})@{}--, result:{}({}({}))", getActionName(), getApiCode(), hashCode(), obj.getMessage(), obj.getCode(), obj.getHttpResult());
    }

    public FulongContext getSession() {
        return session;
    }

    /**
     * Type that ApiResponse parses the body into; the base returns a generic Gson JsonObject, so
     * subclasses without their own model still get parsed JSON.
     */
    public Type getResponseType() {
        return com.google.gson.JsonObject.class;
    }

    /**
     * Used here only in the log line; the base returns null, so a subclass that does not override
     * it logs "null".
     */
    public String getActionName() {
        return null;
    }

    /**
     * The constructor reads this to decide whether to attach the auth token; because the
     * superclass constructor calls it, an override must not read subclass fields, which are not
     * yet set.
     */
    public boolean isTokenRequired() {
        return true;
    }

    /**
     * Passed to ApiResponse as its strictness flag; it is a boxed Boolean, and the base returns
     * false.
     */
    public Boolean isStrictCheck() {
        return false;
    }


    /**
     * Copies request settings from the context; a subclass that calls setBaseUrl again after
     * super, as BeStatusApi does, replaces the URL built here.
     */
    public BaseApi(FulongContext s) {
        session = s;
        setRegion(s.getRegion());
        // Base URL is the server URL followed by API_PATH, e.g. a server URL "x" gives
        // "x/api/fulong/v3/"; subclasses add the rest with setPath.
        final String uriString = s.getServerUrl().toString() + API_PATH;
        setBaseUrl(uriString);
        setDevUuid(s.getDevUuid());
        setAppVersion(s.getAppVersion());
        setVerifyCert(s.isVerifyCert());
        // Language tag from the default locale, e.g. language "en" and country "US" give "en-US";
        // a locale with no country gives "en-".
        final String lang = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        setLanguage(lang);
        // Token-less calls set the token to null; otherwise the token comes from the context's
        // auth info, which must then be non-null.
        if (isTokenRequired()) {
            final String token = s.getAuthInfo().getToken();
            setSessionToken(token);
        } else {
            setSessionToken(null);
        }

    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onHostFailed(String host, int port) {
        session.recordFailure(host + ":" + port);
    }

    /**
     * Wraps the raw TaskResult in an ApiResponse, logs it, reduces the outcome to RESULT_SUCCESS
     * or RESULT_ERROR, and forwards it to the callback.
     */
    @Override
    public boolean onResult(int requestId, TaskExecutor.TaskResult result) {
        final Type responseType = getResponseType();
        final ApiResponse obj = new ApiResponse(result, responseType, isStrictCheck());
        logResult(obj);

        // RESULT_ERROR is set when the HTTP exchange failed or the parsed response reports
        // failure.
        int httpStatus = RESULT_SUCCESS;
        if (result.getResultCode() != TaskExecutor.ExecutionResult.HTTP_RESULT_SUCC || !obj.isSuccess()) {
            httpStatus = RESULT_ERROR;
        }

        boolean handled = false;
        // The callback is read into a local once, so the null check and the call use the same
        // reference even if setCallback runs in between.
        final ResponseCallback cb = this.callback;
        if (cb != null) {
            handled = cb.onApiResult(requestId, BaseApi.this, httpStatus, obj);
        }
        // The callback's answer, or false when no callback is set.
        return handled;
    }

    /**
     * Uses the class's hash, not the instance's, so every instance of one subclass prints the same
     * text, e.g. "TeamApi@12345".
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%s@%d", getClass().getSimpleName(), getClass().hashCode());
    }

    /**
     * Receives each finished request; resultCode is RESULT_SUCCESS or RESULT_ERROR, and the
     * boolean returned becomes onResult's return value.
     */
    public interface ResponseCallback {
        boolean onApiResult(int requestId, BaseApi api, int resultCode, ApiResponse obj);
    }


}
