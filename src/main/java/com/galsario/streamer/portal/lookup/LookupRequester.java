/*
 * Runs lookup HTTP requests and loads cached lookup data for the portal. Each of the three request
 * methods wraps its API object and server list in a LookupTask and hands it to executeTask, which
 * attaches the shared HttpService, applies any config the provider builds for those servers and
 * runs the task. The method then reads the task's result and converts it with mapResult, passing
 * along the server at the index the task reports. The load methods only delegate to the given
 * LookupStore. The HTTP service and the provider are set through their setters, and both must be
 * present before a request for the task to execute.
 */
package com.galsario.streamer.portal.lookup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.http.HttpConfig;
import com.galsario.http.HttpService;
import com.galsario.lookup.api.AllRegionApi;
import com.galsario.lookup.api.LookupApi;
import com.galsario.lookup.api.RegionInfoApi;
import com.galsario.lookup.json.BaseResponse;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;

import java.util.List;

import lookuptask.LookupTask;
import taskresult.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookupRequester implements LookupService {
    private static final Logger logger = LoggerFactory.getLogger("ST-Lookup");

    /**
     * Every task shares this service. Its config is overwritten by each request whose provider
     * returns one, so the config from the last such request stays in place.
     */
    private HttpService            httpService;
    private LookupProvider provider;

    /**
     * Returns without running when the task, HTTP service or provider is missing, and the caller
     * then reads whatever result the task already holds. The service is attached to the task before
     * the provider check; a config from the provider replaces the service's (null keeps it).
     */
    private void executeTask(final LookupTask task, @NonNull List<String> addrs) {
        if (task == null) return;
        if (httpService == null) return;

        task.setHttpService(httpService);

        if (provider == null) return;

        HttpConfig httpConfig = provider.buildHttpConfig(addrs);
        if (httpConfig != null) {
            httpService.setConfig(httpConfig);
        }
        task.execute();
    }

    /**
     * Builds the error detail for a failed call. A null response gives an error built from an
     * empty builder. Otherwise the HTTP status and sub code are copied only when the HTTP part
     * exists, and only the first message is kept, so a null or empty message list gives an empty
     * string.
     */
    private LookupError buildResult(final String addr, final BaseResponse response) {
        final LookupError.Builder errBuilder = new LookupError.Builder();
        if (response == null) {
            return errBuilder.build();
        } else {
            if (response.getHttpRes() != null) {
                errBuilder.setHttpCodes(response.getHttpRes().getStatusCode(), response.getHttpRes().getSubCode());
            }
            String msg = "";
            if (response.getMsg() != null && response.getMsg().size() > 0) {
                msg = response.getMsg().get(0);
            }
            errBuilder.setResult(response.getResult(), msg);
            errBuilder.setCertificate(response.getCertificate());
            errBuilder.setError(response.getError()).setServer(addr);
            return errBuilder.build();
        }
    }

    // Maps the task's API result onto a lookup status.
    private LookupResult mapResult(final int apiId, final int index, final String server, final int result, final BaseResponse response) {
        // The switch converts each task code to a status: for example, task code 4 gives status 5
        // and task code 9 gives status 7. An unlisted code returns the result with every field
        // left at its default.
        final LookupResult pres = new LookupResult();
        switch (result) {
            // Codes -1 and 2 share status 2 and, unlike the failure inside case 1, carry no index
            // or server.
            case -1:
            case 2:
                pres.status = 2;
                pres.error = buildResult(server, response);
                break;
            // No error detail is built here, so the caller sees only status 9.
            case 0:
                pres.status = 9;
                break;
            // A completed call still fails unless the body's result code matches. Both outcomes
            // record which server answered, and only success copies the data.
            case 1:
                // 20200 is the success result code
                if (response.getResult() != 20200) {
                    pres.status = 2;
                    pres.index = index;
                    pres.server = server;
                    pres.error = buildResult(server, response);
                    break;
                }
                pres.status = 1;
                pres.server = server;
                pres.index = index;
                pres.data = response.getData();
                break;
            case 3:
                pres.status = 8;
                pres.error = buildResult(server, response);
                break;
            case 4:
                pres.status = 5;
                pres.error = buildResult(server, response);
                break;
            case 5:
                pres.status = 6;
                pres.error = buildResult(server, response);
                break;
            case 6:
                pres.status = 4;
                pres.error = buildResult(server, response);
                break;
            case 7:
                pres.status = 3;
                pres.error = buildResult(server, response);
                break;
            case 8:
                pres.status = -1;
                pres.error = buildResult(server, response);
                break;
            case 9:
                pres.status = 7;
                pres.error = buildResult(server, response);
                break;
            default:
                break;
        }
        return pres;
    }

    @Override
    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    @Override
    @Nullable
    public LookupBean loadLookup(final String account, final LookupStore persist) {
        return persist.loadLookup(account);
    }

    @Override
    @Nullable
    public List<Fqdn> loadFqdns(final String version, final LookupStore persist) {
        return persist.loadRegionList(version);
    }

    @Override
    public LookupResult requestLookup(final LookupApi api, @NonNull final List<String> servers) {
        final LookupTask task = new LookupTask(api, servers);

        executeTask(task, servers);

        TaskResult taskResult = task.getResult();
        // The reported index picks the server name that is passed on, so it has to lie within the
        // server list. The first argument identifies this API as 1, while region info uses 2 and
        // all regions uses 3.
        return mapResult(1, taskResult.getIndex(), servers.get(taskResult.getIndex()), taskResult.getApiResult(), taskResult.getResponse());
    }

    @Override
    @Nullable
    public Fqdn loadFqdn(final String account, final LookupStore persist) {
        return persist.loadRegion(account);
    }

    @Override
    public LookupResult requestAllRegions(final AllRegionApi api, @NonNull final List<String> servers) {
        final LookupTask task = new LookupTask(api, servers);

        executeTask(task, servers);

        TaskResult taskResult = task.getResult();
        return mapResult(3, taskResult.getIndex(), servers.get(taskResult.getIndex()), taskResult.getApiResult(), taskResult.getResponse());
    }

    @Override
    public void setProvider(final LookupProvider provider) {
        this.provider = provider;
    }

    @Override
    public LookupResult requestRegionInfo(final RegionInfoApi api, @NonNull final List<String> servers) {
        final LookupTask task = new LookupTask(api, servers);

        executeTask(task, servers);

        TaskResult taskResult = task.getResult();
        return mapResult(2, taskResult.getIndex(), servers.get(taskResult.getIndex()), taskResult.getApiResult(), taskResult.getResponse());
    }
}
