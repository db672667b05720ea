package com.galsario.lookup.api;

import static org.junit.Assert.assertEquals;

import com.galsario.http.HttpConfig;
import com.galsario.http.HttpService;
import com.galsario.http.base.HttpResponse;
import com.galsario.lookup.json.LookupJson;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.streamer.portal.lookup.ServerAddressFactory;
import com.galsario.stubs.cloud.TrackingCollector;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import v4.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class LookupApiTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void lookupReturnsServersRecommendedRegion() throws Exception {
        cloud.lookup().addRegion("US");
        cloud.lookup().addRegion("JP");
        cloud.lookup().setRecommended("JP");
        AppInfo.getInstance().setUserAgent("streamer/3.7.4.16").setDevUuid("dev-1").setVersion("3.7.416");

        // the lookup host comes from the app's server list setting (special mode lists the servers)
        List<String> servers = new ServerAddressFactory(new ServerAddressFactory.Config.ConfigBuilder()
                .setProductLine("st").setEndpoint("univ").setVersion("3.7.416")
                .setSpecialMode(true).setServers(List.of(cloud.url())).build()).getServers();
        LookupApi api = new LookupApi.LookupBuilder().setEmail("user@example.com").build();
        api.setBaseUrl(servers.get(0));
        HttpResponse response = HttpService.getInstance(1).setConfig(new HttpConfig.Builder().setMode(1).build())
                .execute(api.buildRequest());

        assertEquals(200, response.getStatusCode());
        LookupJson json = GsonHolder.getGson().fromJson(response.getBody(), api.getResponseType());
        assertEquals(20200, json.getResult());
        assertEquals("JP", json.getData().getRegionCode());
        assertEquals(cloud.url() + TrackingCollector.PATH, json.getData().getTrackingCas());
        Map<String, String> sent = cloud.lookup().requests().get(0);
        assertEquals("signin", sent.get("purpose"));
        assertEquals("official", sent.get("build_mode"));
        assertEquals("dev-1", sent.get("dev_uuid"));
        assertEquals("user@example.com", sent.get("email"));
    }
}
