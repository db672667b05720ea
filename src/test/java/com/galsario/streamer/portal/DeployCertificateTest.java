package com.galsario.streamer.portal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.security.TrustStoreManager;
import com.galsario.stubs.cloud.CloudServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeployCertificateTest {

    @Test
    public void untrustedServerCertificateIsReportedTrustedAndTheDeployRetriedAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> events = new CopyOnWriteArrayList<>();
        TrustStoreManager trustStore = new TrustStoreManager(new TrustStoreManager.TrustedStoreConfig(app, "pw"));
        // the plain stand-in serves the client's lookup; the deploy goes to the HTTPS one
        try (CloudServer cloud = DeployClientTest.startCloud(app); CloudServer https = CloudServer.startHttps()) {
            https.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
            https.fulong().addDeployCode("ABCDEFGHIJKLUS", "TEAM7", "tag-1", "profile-1", null, false);
            DeployClient client = DeployClientTest.newClient(app, cloud, trustStore, events);
            AccountInfo account = new AccountInfo.AccountInfoBuilder().setType(AccountInfo.AccountType.ENTERPRISE)
                    .setAddress(https.url()).setIgnoreCert(true).build();

            client.deploy(account, new DeployClient.CodeInfo.CodeInfoBuilder().setCode("ABCDEFGHIJKLUS").build(), true);
            DeployClientTest.await(events, 0);

            assertEquals(List.of(DeployClient.DeployState.INIT, DeployClient.DeployState.PROGRESSING,
                    ApiResult.CERT_UNTRUST, DeployClient.DeployState.FAILED, DeployClient.DeployState.PROGRESSING,
                    DeployClient.DeployState.SUCCESS, 0), events);
            assertEquals("CN=relay.example", client.getCertificates()[0].getSubjectX500Principal().getName());
            assertEquals(client.getCertificates()[0], trustStore.getKeyStore().getCertificate("127.0.0.1"));
            assertEquals("TEAM7", https.fulong().deployedDevices().get("dev-1"));
        }
    }
}
