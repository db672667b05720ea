/*
 * Stores lookup data as Gson JSON strings in one private SharedPreferences file, with one key each
 * for the full lookup, the chosen region, the region list and the lookup server. Save methods
 * serialize and write with apply. Load methods read the key back and return null when it is
 * missing or cannot be parsed. The keys carry no account or client version, so each key holds one
 * value whatever those arguments are.
 */
package com.galsario.streamer.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.portal.lookup.LookupBean;
import com.galsario.streamer.portal.lookup.LookupServer;
import com.galsario.streamer.portal.lookup.LookupStore;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefsLookupStore implements LookupStore {
    private final SharedPreferences preferences;
    private Gson                    gson;

    private static final String KEY_LOOKUP_INFO         = "lookup_info";

    private static final String KEY_REGION_INFO         = "region_info";
    private static final String KEY_REGION_LIST         = "region_list";

    private static final String KEY_LOOKUP_SERVER       = "lookup_server";

    public SharedPrefsLookupStore(Context context) {
        this.preferences = context.getSharedPreferences("lookup_preferences", Context.MODE_PRIVATE);
        this.gson = GsonHolder.getGson();
    }

    public void saveLookup(LookupBean lookupBean) {
        // The recommended region is also saved as the current region, so loadRegion returns it
        // after a lookup is saved.
        saveRegion(lookupBean.getRecommendedFqdnBean());

        String recommendInfoJson = gson.toJson(lookupBean);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(KEY_LOOKUP_INFO, recommendInfoJson).apply();
    }

    public void saveServer(LookupServer lookupServer) {
        String json = gson.toJson(lookupServer);
        preferences.edit().putString(KEY_LOOKUP_SERVER, json).apply();
    }

    public void saveRegion(Fqdn fqdnBean) {
        String json = gson.toJson(fqdnBean);
        preferences.edit().putString(KEY_REGION_INFO, json).apply();
    }

    public Fqdn loadRegion(String account) {
        String json = preferences.getString(KEY_REGION_INFO, null);

        if (json != null) {
            try {
                return gson.fromJson(json, Fqdn.class);
            } catch (Exception e) {
                // unreadable stored value, treat as absent
            }
        }
        return null;
    }

    public LookupBean loadLookup(String account) {
        String json = preferences.getString(KEY_LOOKUP_INFO, null);

        if (json != null) {
            try {
                return gson.fromJson(json, LookupBean.class);
            } catch (Exception e) {
                // unreadable stored value, treat as absent
            }
        }
        return null;
    }

    @Override
    public void saveRegionList(String clientVersion, List<Fqdn> list) {
        // A null list is serialized as the text "null", which loadRegionList treats as absent.
        String json = gson.toJson(list);
        preferences.edit().putString(KEY_REGION_LIST, json).apply();
    }

    @Override
    public List<Fqdn> loadRegionList(String clientVersion) {
        String json = preferences.getString(KEY_REGION_LIST, null);

        // Elements are parsed one by one into Fqdn with a new Gson; a stored value that is not a
        // JSON array throws and yields null.
        if (json != null && !json.equals("null")) {
            try {
                List<Fqdn> fqdnBeans = new ArrayList<>();

                for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                    Fqdn bean = new Gson().fromJson(element, Fqdn.class);
                    fqdnBeans.add(bean);
                }
                return fqdnBeans;
            } catch (Exception e) {
                // unreadable stored value, treat as absent
            }
        }
        return null;
    }

    @Override
    public LookupServer loadServer(String account) {
        String json = preferences.getString(KEY_LOOKUP_SERVER, null);

        if (json != null) {
            try {
                return gson.fromJson(json, LookupServer.class);
            } catch (Exception e) {
                // unreadable stored value, treat as absent
            }
        }
        return null;
    }

    public void clearAll() {
        // Removes every key in this preferences file, including the lookup info, the region, the
        // list and the server.
        preferences.edit().clear().apply();
    }

}
