package lookuptask;

import com.galsario.http.HttpService;
import com.galsario.http.base.HttpResponse;
import com.galsario.http.security.HttpSecurity;
import com.galsario.lookup.api.BaseApi;
import com.galsario.lookup.json.BaseResponse;
import com.galsario.lookup.utils.GsonHolder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import taskresult.TaskResult;

/**
 * Sends one lookup API to each server of a list in turn until one answers, and keeps the outcome.
 */
public class LookupTask {
    private static final Logger logger = LoggerFactory.getLogger("ST-Lookup");

    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NOT_RUN = 0;
    public static final int RESULT_ANSWERED = 1;
    public static final int RESULT_HTTP_ERROR = 2;
    public static final int RESULT_TIMEOUT = 3;
    public static final int RESULT_CERT_UNTRUSTED = 4;
    public static final int RESULT_CERT_NOT_YET_VALID = 5;
    public static final int RESULT_CERT_EXPIRED = 6;
    public static final int RESULT_PROXY_AUTH = 7;
    public static final int RESULT_INTERRUPTED = 8;
    public static final int RESULT_BAD_ANSWER = 9;

    private final BaseApi api;
    private final List<String> servers;
    private HttpService httpService;
    private TaskResult result = new TaskResult(0, RESULT_NOT_RUN, null);

    public LookupTask(BaseApi api, List<String> servers) {
        this.api = api;
        this.servers = servers;
    }

    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    public TaskResult getResult() {
        return result;
    }

    /** Asks the servers in order; the first one that answers ends the run. */
    public void execute() {
        for (int i = 0; i < servers.size(); i++) {
            api.setBaseUrl(servers.get(i));
            HttpResponse response = httpService.execute(api.buildRequest());
            result = toResult(i, response);
            logger.debug("lookup {} on {}: {}", api.getApiName(), servers.get(i), result.getApiResult());
            if (result.getApiResult() == RESULT_ANSWERED) {
                return;
            }
        }
    }

    private TaskResult toResult(int index, HttpResponse response) {
        IOException e = response.getException();
        if (e != null) {
            BaseResponse failed = emptyResponse();
            failed.setError(e);
            failed.setCertificate(HttpSecurity.getRefusedChain(e));
            return new TaskResult(index, failureCode(e), failed);
        }
        if (response.getStatusCode() != 200) {
            BaseResponse failed = emptyResponse();
            failed.setHttpRes(new BaseResponse.HttpRes(response.getStatusCode(), 0));
            return new TaskResult(index, response.getStatusCode() == 407 ? RESULT_PROXY_AUTH : RESULT_HTTP_ERROR, failed);
        }
        try {
            BaseResponse answer = GsonHolder.getGson().fromJson(response.getBody(), api.getResponseType());
            answer.setHttpRes(new BaseResponse.HttpRes(200, 0));
            return new TaskResult(index, RESULT_ANSWERED, answer);
        } catch (IOException | RuntimeException ex) {
            BaseResponse failed = emptyResponse();
            failed.setError(ex);
            return new TaskResult(index, RESULT_BAD_ANSWER, failed);
        }
    }

    private BaseResponse emptyResponse() {
        return GsonHolder.getGson().fromJson("{}", api.getResponseType());
    }

    private static int failureCode(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return RESULT_TIMEOUT;
        }
        if (e instanceof InterruptedIOException) {
            return RESULT_INTERRUPTED;
        }
        if (e instanceof SSLHandshakeException) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateExpiredException) {
                    return RESULT_CERT_EXPIRED;
                }
                if (t instanceof CertificateNotYetValidException) {
                    return RESULT_CERT_NOT_YET_VALID;
                }
            }
            return RESULT_CERT_UNTRUSTED;
        }
        return RESULT_FAILED;
    }
}
