package com.galsario.streamer.portal.lookup;

import com.galsario.http.HttpConfig;
import com.galsario.http.HttpService;
import com.galsario.lookup.api.AllRegionApi;
import com.galsario.lookup.api.LookupApi;
import com.galsario.lookup.api.RegionInfoApi;
import com.galsario.lookup.json.RegionInfoJson;

import java.util.List;

/**
 * Runs the lookup APIs against a server list and reads kept answers from a LookupStore.
 */
public interface LookupService {

    /** Gives the HTTP settings for a server or a server list; null keeps the service's current ones. */
    interface LookupProvider {
        HttpConfig forAddress(String address);

        HttpConfig forAddresses(List<String> addresses);

        /** What the service asks for a server list: a single server goes to forAddress. */
        default HttpConfig buildHttpConfig(List<String> addresses) {
            return addresses != null && addresses.size() == 1 ? forAddress(addresses.get(0)) : forAddresses(addresses);
        }
    }

    void setHttpService(HttpService httpService);

    void setProvider(LookupProvider provider);

    LookupBean loadLookup(String account, LookupStore persist);

    List<RegionInfoJson.Fqdn> loadFqdns(String version, LookupStore persist);

    RegionInfoJson.Fqdn loadFqdn(String account, LookupStore persist);

    LookupResult requestLookup(LookupApi api, List<String> servers);

    LookupResult requestAllRegions(AllRegionApi api, List<String> servers);

    LookupResult requestRegionInfo(RegionInfoApi api, List<String> servers);
}
