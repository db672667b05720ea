package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.http.HttpConfig;
import com.galsario.http.HttpService;
import com.galsario.lookup.json.RegionInfoJson.Fqdn;
import com.galsario.streamer.portal.lookup.LookupService;
import com.galsario.streamer.portal.lookup.ServerAddressFactory;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.RegionLookup;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import v4.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class GlobalLookupTest {

    private CloudServer cloud;
    private GlobalLookup lookup;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.lookup().addRegion("US");
        cloud.lookup().addRegion("EU");
        AppInfo.getInstance().setUserAgent("streamer/3.7.4.16").setDevUuid("dev-1").setVersion("3.7.416");
        lookup = newLookup(cloud);
    }

    /** The app's lookup stack (as StreamerApp builds it) on the stand-in's server list. */
    public static GlobalLookup newLookup(CloudServer cloud) {
        ServerAddressFactory.Config config = new ServerAddressFactory.Config.ConfigBuilder()
                .setProductLine("st").setEndpoint("univ").setVersion("3.7.416").setInfraGenValue(0x01010001)
                .setSpecialMode(true).setServers(List.of(cloud.url())).build();
        PortalLookupClient agent = new PortalLookupClient()
                .withPersist(new SharedPrefsLookupStore(RuntimeEnvironment.getApplication()))
                .withConfig(config)
                .withClientVersion("3.7.416")
                .withConfigProvider(new LookupService.LookupProvider() {
                    @Override
                    public HttpConfig forAddress(String address) {
                        return null;
                    }

                    @Override
                    public HttpConfig forAddresses(List<String> addresses) {
                        return null;
                    }
                })
                .withHttpService(HttpService.getInstance(HttpService.MODE_OKHTTP));
        return new GlobalLookup().setAgent(agent);
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private static final class Answer extends CompletableFuture<Object[]> implements GlobalLookup.LookupCallback {
        @Override
        public void onResult(List<Fqdn> list, Object extraInfo) {
            complete(new Object[]{list, extraInfo});
        }

        @SuppressWarnings("unchecked")
        List<Fqdn> list() throws Exception {
            return (List<Fqdn>) get(10, TimeUnit.SECONDS)[0];
        }

        PortalLookupClient.LookupError error() throws Exception {
            return (PortalLookupClient.LookupError) get(10, TimeUnit.SECONDS)[1];
        }
    }

    @Test
    public void regionByCodeListAndRecommendedComeFromTheServerAndAreKept() throws Exception {
        Answer byCode = new Answer();
        lookup.lookupRegion("eu", byCode);
        assertEquals("EU", byCode.list().get(0).getRegionCode());
        assertEquals(cloud.url(), byCode.list().get(0).getApi());
        assertEquals("EU", cloud.lookup().requests().get(0).get("region_code"));

        Answer all = new Answer();
        lookup.unregisterCallback(all);
        assertEquals(2, all.list().size());
        assertEquals(2, lookup.getRegions().size());

        Answer recommended = new Answer();
        lookup.registerCallback(recommended);
        assertEquals("US", recommended.list().get(0).getRegionCode());
        assertEquals("US", lookup.getRegion().getRegionCode());
        assertEquals(0x01010001, lookup.getInfraGen());
    }

    @Test
    public void unknownRegionFailsWithTheServersCode() throws Exception {
        Answer answer = new Answer();
        lookup.lookupRegion("XX", answer);
        assertNull(answer.list());
        assertEquals(2, answer.error().result);
        assertEquals(Integer.valueOf(RegionLookup.NOT_FOUND), answer.error().error.getErrorCode());
        assertTrue(answer.error().error.getErrorStr().contains("XX"));
    }

    /** A lookup server the device doesn't trust fails the lookup with the chain it showed. */
    @Test
    public void untrustedServerFailsWithItsCertificates() throws Exception {
        try (CloudServer https = CloudServer.startHttps()) {
            Answer answer = new Answer();
            newLookup(https).lookupRegion("US", answer);
            assertNull(answer.list());
            assertEquals(5, answer.error().result);
            assertEquals("CN=relay.example", answer.error().error.certificates[0].getSubjectX500Principal().getName());
        }
    }
}
