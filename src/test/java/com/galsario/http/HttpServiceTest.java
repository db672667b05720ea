package com.galsario.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsario.http.base.HttpCall;
import com.galsario.http.base.HttpCallback;
import com.galsario.http.base.HttpRequest;
import com.galsario.http.base.HttpResponse;
import com.galsario.stubs.cloud.CloudServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

    private CloudServer cloud;
    private final List<String> seen = new ArrayList<>();
    private HttpService http;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        CloudServer.Handler record = call -> {
            Map<String, String> params = new LinkedHashMap<>(call.query);
            params.putAll(call.form);
            synchronized (seen) {
                seen.add(call.method + " " + call.path + " " + params + " " + call.header("X-SP-DevUUID"));
            }
            return CloudServer.Reply.text(200, "seen " + seen.size());
        };
        cloud.route("GET", "/echo", record);
        cloud.route("POST", "/echo", record);
        http = HttpService.getInstance(1).setConfig(new HttpConfig.Builder().setMode(1).build());
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private HttpRequest.Builder echo(HttpRequest.Method method) {
        return new HttpRequest.Builder().setBaseUrl(cloud.url() + "/").setPath("/echo").setMethod(method)
                .addHeader("X-SP-DevUUID", "dev-1").addParam("email", "a b&c@example.com");
    }

    @Test
    public void paramsAndHeadersReachServer() throws Exception {
        HttpResponse get = http.execute(echo(HttpRequest.Method.GET).build());
        assertEquals(200, get.getStatusCode());
        assertEquals("seen 1", get.getBody());

        CompletableFuture<String> posted = new CompletableFuture<>();
        http.newCall(echo(HttpRequest.Method.POST).build(), new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) throws IOException {
                posted.complete(response.getStatusCode() + " " + response.getBody());
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                posted.completeExceptionally(e);
            }
        });
        assertEquals("200 seen 2", posted.get(10, TimeUnit.SECONDS));

        assertEquals(List.of("GET /echo {email=a b&c@example.com} dev-1", "POST /echo {email=a b&c@example.com} dev-1"), seen);
    }

    @Test
    public void unreachableServerGivesFailure() throws Exception {
        HttpRequest request = echo(HttpRequest.Method.GET).build();
        cloud.close();

        HttpResponse response = http.execute(request);
        assertEquals(-1, response.getStatusCode());
        assertTrue(response.getException() instanceof IOException);

        CompletableFuture<IOException> failed = new CompletableFuture<>();
        http.newCall(request, new HttpCallback() {
            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                failed.completeExceptionally(new AssertionError("response " + response.getStatusCode()));
            }

            @Override
            public void onFailure(HttpCall call, IOException e) {
                failed.complete(e);
            }
        });
        assertTrue(failed.get(10, TimeUnit.SECONDS) != null);
    }
}
