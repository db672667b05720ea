package com.galsario.streamer.portal.lookup;

import com.galsario.lookup.json.RegionInfoJson;

import java.util.List;

/**
 * Where lookup answers are kept between runs: the recommended lookup, the chosen region, the
 * region list and the lookup server.
 */
public interface LookupStore {
    void saveLookup(LookupBean lookupBean);

    LookupBean loadLookup(String account);

    void saveRegion(RegionInfoJson.Fqdn fqdnBean);

    RegionInfoJson.Fqdn loadRegion(String account);

    void saveRegionList(String clientVersion, List<RegionInfoJson.Fqdn> list);

    List<RegionInfoJson.Fqdn> loadRegionList(String clientVersion);

    void saveServer(LookupServer lookupServer);

    LookupServer loadServer(String account);
}
