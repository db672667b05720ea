package com.galsario.streamer.portal.lookup;

import com.galsario.http.HttpService;
import com.galsario.lookup.api.AllRegionApi;
import com.galsario.lookup.api.LookupApi;
import com.galsario.lookup.api.RegionInfoApi;
import com.galsario.lookup.json.RegionInfoJson;

import java.util.List;

/**
 * Answers the three lookups (recommended region, region by code, region list) for one server list
 * through a LookupService, keeping what they return in the LookupStore. A kept answer is used
 * instead of a request when the request allows the cache.
 */
public class LookupClient {
    private final LookupStore persist;
    private final List<String> servers;
    private final LookupService service = new LookupRequester();

    public LookupClient(LookupStore persist, List<String> servers) {
        this.persist = persist;
        this.servers = servers;
    }

    public LookupClient withConfigProvider(LookupService.LookupProvider provider) {
        service.setProvider(provider);
        return this;
    }

    public LookupClient withHttpService(HttpService httpService) {
        service.setHttpService(httpService);
        return this;
    }

    /** The recommended region (a LookupBean), kept as the lookup and the current region. */
    public LookupResult.Outcome lookupRecommended(LookupRequest request) {
        if (request.cacheEnabled) {
            LookupBean kept = service.loadLookup(request.account, persist);
            if (kept != null) {
                return new LookupResult.Outcome(1, kept, null);
            }
        }
        LookupApi api = new LookupApi.LookupBuilder()
                .setPurpose(request.action)
                .setEmail(request.account)
                .setOemCode(request.appCode)
                .setVersion(request.clientVersion)
                .build();
        LookupResult result = service.requestLookup(api, servers);
        if (result.status != 1) {
            return new LookupResult.Outcome(result.status, null, result.error);
        }
        LookupBean bean = new LookupBean((RegionInfoJson.Fqdn) result.data);
        persist.saveLookup(bean);
        saveServer(result, request);
        return new LookupResult.Outcome(1, bean, null);
    }

    /** The servers of the request's region (a RegionInfoJson.Fqdn). */
    public LookupResult.Outcome lookupByCode(LookupRequest request) {
        if (request.cacheEnabled) {
            RegionInfoJson.Fqdn kept = service.loadFqdn(request.account, persist);
            if (kept != null && request.regionCode.equalsIgnoreCase(kept.getRegionCode())) {
                return new LookupResult.Outcome(1, kept, null);
            }
        }
        RegionInfoApi api = new RegionInfoApi.RegionInfoBuilder()
                .setRegionCode(request.regionCode)
                .setOemCode(request.appCode)
                .setVersion(request.clientVersion)
                .build();
        LookupResult result = service.requestRegionInfo(api, servers);
        if (result.status != 1) {
            return new LookupResult.Outcome(result.status, null, result.error);
        }
        saveServer(result, request);
        return new LookupResult.Outcome(1, result.data, null);
    }

    /** Every region the server offers (a List of RegionInfoJson.Fqdn), kept as the region list. */
    @SuppressWarnings("unchecked")
    public LookupResult.Outcome lookupList(LookupRequest request) {
        if (request.cacheEnabled) {
            List<RegionInfoJson.Fqdn> kept = service.loadFqdns(request.clientVersion, persist);
            if (kept != null) {
                return new LookupResult.Outcome(1, kept, null);
            }
        }
        AllRegionApi api = new AllRegionApi.AllRegionBuilder()
                .setOemCode(request.appCode)
                .setVersion(request.clientVersion)
                .build();
        LookupResult result = service.requestAllRegions(api, servers);
        if (result.status != 1) {
            return new LookupResult.Outcome(result.status, null, result.error);
        }
        persist.saveRegionList(request.clientVersion, (List<RegionInfoJson.Fqdn>) result.data);
        saveServer(result, request);
        return new LookupResult.Outcome(1, result.data, null);
    }

    private void saveServer(LookupResult result, LookupRequest request) {
        persist.saveServer(new LookupServer.Builder(persist.loadServer(request.account))
                .setServer(result.server)
                .setInfraGen(request.infraGen)
                .build());
    }
}
