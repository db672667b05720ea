package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsario.streamer.R;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.portal.DeployClientTest;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeployInfoFragmentTest {

    /** After a deploy by code, the settings' deploy entry shows the team and code the deploy stored. */
    @Test
    public void deployEntryShowsStoredTeamAndCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> events = new CopyOnWriteArrayList<>();
        try (CloudServer cloud = DeployClientTest.startCloud(app)) {
            DeployClientTest.newClient(app, cloud, null, events).deployWithMethod(
                    new AccountInfo.AccountInfoBuilder().setType(AccountInfo.AccountType.CLOUD).build(),
                    new DeployClient.CodeInfo.CodeInfoBuilder().setCode("ABCDEFGHIJKLUS").build(),
                    true, DeployClient.DeployMethod.MANUAL);
            DeployClientTest.await(events, 0);
        }

        AppCompatActivity settings = PreferenceViewActivityTest.open();
        PreferenceViewActivityTest.find(settings, R.string.key_deploy_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Support", ((TextView) settings.findViewById(R.id.first)).getText().toString());
        assertEquals("ABCDEFGHIJKLUS", ((TextView) settings.findViewById(R.id.secondText)).getText().toString());
    }
}
