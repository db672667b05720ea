/*
 * Looks up service regions: the recommended region on first use, one region by its code, or the
 * full region list. It also stores and reads the chosen region through a LookupStore. Each public
 * lookup checks its required settings, resolves an infra generation and builds a server address
 * source and a LookupClient from it. It then runs the request on a background executor and hands
 * the result to the caller's callback. The with-methods must set the store and the server factory
 * config before any lookup. The infra generation comes from a one-shot commanded value, then the
 * stored server, then the config, then 0.
 */
package com.galsario.streamer.portal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galsario.http.HttpService;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.portal.lookup.LookupBean;
import com.galsario.streamer.portal.lookup.LookupClient;
import com.galsario.streamer.portal.lookup.LookupRequest;
import com.galsario.streamer.portal.lookup.LookupResult;
import com.galsario.streamer.portal.lookup.LookupServer;
import com.galsario.streamer.portal.lookup.LookupService;
import com.galsario.streamer.portal.lookup.LookupStore;
import com.galsario.streamer.portal.lookup.ServerAddressFactory;
import com.galsario.streamer.portal.lookup.ServerAddressSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalLookupClient implements GlobalLookup.LookupAgent {
    private static final Logger             logger = LoggerFactory.getLogger("ST-SRS");
    /**
     * Static and single-threaded, so lookups from every instance run one at a time, in the order
     * they were submitted, off the caller's thread; callbacks are called on this thread.
     */
    private static final ExecutorService    executor = Executors.newSingleThreadExecutor();

    // infra gen set by command, consumed by the next getInfraGen()
    private static Integer                  cachedInfraGen = null;

    private LookupService.LookupProvider    configProvider;
    private String                          appCode;
    private String                          clientVersion;
    private String                          productVersion;

    private LookupStore                     persist;
    private boolean                         cacheEnabled;

    private ServerAddressFactory.Config     serverFactoryConfig;

    private String                          account;

    private HttpService                     httpService;

    public PortalLookupClient() {
        // Requests use this account until setAccount replaces it, and it is passed when the region
        // and server are read from the store.
        account = "default@portal.example";
    }

    /**
     * Throws IllegalArgumentException before any lookup work if withPersist or withConfig has not
     * supplied its value.
     */
    private void checkRequiredFields() {
        if (persist == null) {
            throw new IllegalArgumentException("persist is null");
        }
        if (serverFactoryConfig == null) {
            throw new IllegalArgumentException("server factory config is null");
        }
    }

    private ServerAddressSource createServerFactory(int infraGen)  {
        // The chosen generation is written into the shared config object itself before the factory
        // is built from it.
        serverFactoryConfig.setInfraGen(infraGen);

        return new ServerAddressFactory(serverFactoryConfig);
    }

    private LookupRequest buildRequest(boolean isInitial, @Nullable String regionCode, @NonNull String account, int infraGen) {
        // An initial request is sent as "signup" with no account; any other request is sent as
        // "signin" with the account.
        return new LookupRequest.Builder()
                .withProductVersion(productVersion)
                .withInfraGen(infraGen)
                .withAppCode(appCode)
                .withAction(isInitial ? "signup" : "signin")
                .withClientVersion(clientVersion)
                .withRegionCode(regionCode)
                .withAccount(isInitial ? null : account)
                .withCacheEnabled(cacheEnabled)
                .build();
    }

    private Future<?> submitTask(Runnable task) {
        // Because the task is wrapped in runSafely, a throw inside a lookup is only logged, and
        // the callback is not called for that request.
        return executor.submit(() -> runSafely(task));
    }

    private void lookupRecommendedRegion(LookupClient lookupClient, int infraGen, GlobalLookup.LookupCallback callback) {
        LookupResult.Outcome outcome = lookupClient.lookupRecommended(
                buildRequest(true, null, account, infraGen));

        // Outcome code 1 means success, and the recommended region is wrapped in a one-element
        // list; any other code reaches the callback as a LookupError with a null list.
        if (outcome.code == 1) {
            final LookupBean lookupBean = (LookupBean) outcome.value;
            Fqdn fqdnBean = lookupBean.getRecommendedFqdnBean();
            List<Fqdn> res = new ArrayList<>(1);
            res.add(fqdnBean);
            callback.onResult(res, null);
        } else {
            callback.onResult(null, new LookupError(outcome.code, outcome.error));
        }
    }

    private void lookupByRegionCode(String code, int infraGen, LookupClient lookupClient, GlobalLookup.LookupCallback callback) {
        // Upper-cased with a fixed locale so the result does not depend on the device language;
        // "us" becomes "US".
        String regionCode = code.toUpperCase(Locale.US);
        LookupResult.Outcome outcome = lookupClient.lookupByCode(
                buildRequest(false, regionCode, account, infraGen));

        if (outcome.code == 1) {
            Fqdn fqdnBean = (Fqdn) outcome.value;
            List<Fqdn> res = new ArrayList<>(1);
            res.add(fqdnBean);
            callback.onResult(res, null);
        } else {
            callback.onResult(null, new LookupError(outcome.code, outcome.error));
        }
    }

    private void lookupRegionList(int infraGen, LookupClient lookupClient, GlobalLookup.LookupCallback callback) {
        LookupResult.Outcome outcome = lookupClient.lookupList(
                buildRequest(false, null, account, infraGen));

        if (outcome.code == 1) {
            // The returned collection is copied into a new list before it is handed on.
            List<Fqdn> res = new ArrayList<>((Collection<Fqdn>) outcome.value);
            callback.onResult(res, null);
        } else {
            callback.onResult(null, new LookupError(outcome.code, outcome.error));
        }
    }

    private void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            logger.error("Run lookup task error!", e);
        }
    }

    public PortalLookupClient withClientVersion(String version) {
        this.clientVersion = version;
        return this;
    }

    public PortalLookupClient withAppCode(String appCode) {
        this.appCode = appCode;
        return this;
    }

    public PortalLookupClient withPersist(LookupStore persist) {
        this.persist = persist;
        return this;
    }

    public PortalLookupClient withConfig(ServerAddressFactory.Config serverFactoryConfig) {
        this.serverFactoryConfig = serverFactoryConfig;
        return this;
    }

    public PortalLookupClient withCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    @Override
    public void setInfraGen(int infraGen) {
        // Kept in a static field, so the value is shared by all instances and is used up by
        // whichever instance calls getInfraGen next.
        cachedInfraGen = infraGen;
    }

    @Override
    public void setRegion(Fqdn fqdnBean) {
        if (persist != null) {
            persist.saveRegion(fqdnBean);
        }
    }

    @Override
    public int getInfraGen() {
        int infraGen;
        // Sources are tried in order: a commanded value, read once and then cleared; the stored
        // server's generation; the config's generation; otherwise 0. For example, after
        // setInfraGen(5) the next call returns 5, and the call after that falls back to the store.
        if (cachedInfraGen != null) {
            // read from setInfraGen
            infraGen = cachedInfraGen;
            cachedInfraGen = null; // clear the commanded setting
            logger.trace("from command:{}({})", infraGen, Integer.toHexString(infraGen));
            return infraGen;
        }

        // read from persisted lookupServer
        if (persist != null) {
            LookupServer lookupServer = persist.loadServer(account);

            if (lookupServer != null) {
                logger.trace("from persist:{}({})", lookupServer.getInfraGen(), Integer.toHexString(lookupServer.getInfraGen()));
                return lookupServer.getInfraGen();
            }
        }

        // read from serverFactoryConfig
        ServerAddressFactory.InfraGen cfgInfraGen = serverFactoryConfig.infraGen;
        if (cfgInfraGen != null) {
            logger.trace("from config:{}({})", cfgInfraGen.value, Integer.toHexString(serverFactoryConfig.infraGen.value));
            return serverFactoryConfig.infraGen.value;
        }

        return 0; // read from default value
    }

    @Override
    public void clear() {
        if (persist != null) {
            // Only the SharedPreferences-backed store can be cleared; a store of any other type is
            // left untouched.
            if (persist instanceof SharedPrefsLookupStore) {
                ((SharedPrefsLookupStore)persist).clearAll();
            }
        }
    }

    @Override
    public List<Fqdn> getRegions() {
        if (persist != null) {
            // The list is read with the client version; without a store the result is null.
            return persist.loadRegionList(clientVersion);
        }
        return null;
    }

    @Nullable
    @Override
    public Fqdn getRegion() {
        if (persist != null) {
            return persist.loadRegion(account);
        }
        return null;
    }

    @Override
    public void registerCallback(GlobalLookup.LookupCallback callback) {
        logger.trace("");

        // Checked before getInfraGen, which reads the server factory config.
        checkRequiredFields();

        int infraGen = getInfraGen();
        ServerAddressSource serverAddressSource = createServerFactory(infraGen);

        LookupClient lookupClient = new LookupClient(persist, serverAddressSource.getServers());
        lookupClient.withConfigProvider(configProvider)
                .withHttpService(httpService);

        // The client and the generation are fixed now, on the caller's thread; the request itself
        // runs later on the executor.
        submitTask(() -> lookupRecommendedRegion(lookupClient, infraGen, callback));
    }

    @Override
    public void unregisterCallback(GlobalLookup.LookupCallback callback) {
        logger.trace("");

        checkRequiredFields();

        int infraGen = getInfraGen();
        ServerAddressSource serverAddressSource = createServerFactory(infraGen);

        LookupClient lookupClient = new LookupClient(persist, serverAddressSource.getServers());
        lookupClient.withConfigProvider(configProvider)
                .withHttpService(httpService);

        // Submits a region-list lookup whose result goes to the given callback.
        submitTask(() -> lookupRegionList(infraGen, lookupClient, callback));
    }

    @Override
    public void lookupRegion(String regionCode, GlobalLookup.LookupCallback callback) {
        logger.trace("region code:{}", regionCode);

        checkRequiredFields();

        int infraGen = getInfraGen();
        ServerAddressSource serverAddressSource = createServerFactory(infraGen);

        LookupClient lookupClient = new LookupClient(persist, serverAddressSource.getServers());
        lookupClient.withConfigProvider(configProvider)
                .withHttpService(httpService);
        submitTask(() -> lookupByRegionCode(regionCode, infraGen, lookupClient, callback));
    }

    @Override
    public void updateInfraGen(int infraGen) {
        if (persist != null) {
            // The stored server is read, rebuilt with the new generation and saved back; without a
            // store nothing happens.
            LookupServer lookupServer = persist.loadServer(account);

            LookupServer newLookupServer = new LookupServer.Builder(lookupServer)
                    .setInfraGen(infraGen).build();

            persist.saveServer(newLookupServer);
        }
    }

    /**
     * Pairs the failing outcome code with the lookup error; the lookup package's class of the same
     * simple name is written in full.
     */
    public static class LookupError {
        public final int result;
        public final com.galsario.streamer.portal.lookup.LookupError error;

        public LookupError(int result, com.galsario.streamer.portal.lookup.LookupError error) {
            this.result = result;
            this.error = error;
        }
    }

    @VisibleForTesting
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public PortalLookupClient withProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public PortalLookupClient withConfigProvider(LookupService.LookupProvider configProvider) {
        this.configProvider = configProvider;
        return this;
    }

    public PortalLookupClient withHttpService(HttpService httpService) {
        this.httpService = httpService;
        return this;
    }
}
