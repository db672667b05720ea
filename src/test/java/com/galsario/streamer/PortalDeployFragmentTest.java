package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.galsario.streamer.mdm.ForceRunBroadcastReceiver;
import com.galsario.streamer.portal.BundleDeployConfigSource;
import com.galsario.streamer.portal.DeployClientTest;
import com.galsario.stubs.cloud.CloudServer;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The deploy screen against the stand-in: refusal, certificate and team dialogs, retry countdown. */
@RunWith(RobolectricTestRunner.class)
public class PortalDeployFragmentTest {

    /** The seconds the deploy button counts down, from its label "Deploy (n)". */
    private static int secondsLeft(AppCompatActivity activity) {
        String label = ((Button) activity.findViewById(R.id.button)).getText().toString();
        String prefix = activity.getString(R.string.deploy_button) + " (";
        assertTrue(label, label.startsWith(prefix) && label.endsWith(")"));
        return Integer.parseInt(label.substring(prefix.length(), label.length() - 1));
    }

    /**
     * The vendor's lookup names can't point here in a test, so the app's deploy client is the one
     * DeployClientTest wires as StreamerApp does, with its lookup on the stand-in.
     */
    private static void deployThrough(StreamerApp app, CloudServer lookup) {
        ReflectionHelpers.setField(app, "portalManager",
                DeployClientTest.newClient(app, lookup, app.getTrustStore(), new CopyOnWriteArrayList<>()));
    }

    /** Runs the deploy's work until the dialog under the tag shows. */
    private static AlertDialog await(AppCompatActivity activity, String tag) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null && dialog.getDialog() != null) {
                return (AlertDialog) dialog.getDialog();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + tag);
    }

    /**
     * The managed configuration's code and gateway fill the locked form; the gateway's certificate
     * is untrusted, Trust stores it and deploys again, and confirming the team opens the main
     * screen.
     */
    @Test
    public void trustedGatewayDeploysAndConfirmedTeamOpensMain() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        try (CloudServer lookup = DeployClientTest.startCloud(app); CloudServer https = CloudServer.startHttps()) {
            lookup.lookup().addRegion("US", https.url());
            https.fulong().addTeam("TEAM7", "7", "Support", "boss@example.com");
            https.fulong().addDeployCode("ABCDEFGHIJKLUS", "TEAM7", "tag-1", "profile-1", null, false);
            deployThrough(app, lookup);
            Bundle restrictions = new Bundle();
            restrictions.putString(BundleDeployConfigSource.DEPLOY_CODE_KEY, "ABCDEFGHIJKLUS");
            restrictions.putString(BundleDeployConfigSource.GATEWAY_ADDRESS_KEY, https.url());
            shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                    .setApplicationRestrictions(restrictions);

            AppCompatActivity activity = PortalActivityTest.open();
            EditText code = activity.findViewById(R.id.scrollFormFirstEditText);
            assertEquals("ABCDEFGHIJKLUS", code.getText().toString());
            assertFalse(code.isEnabled());
            activity.findViewById(R.id.button).performClick();

            AlertDialog cert = await(activity, "DIALOG_SSL_CERT_TAG");
            assertEquals(activity.getString(common.R.string.error_cert_untrusted),
                    ((TextView) cert.findViewById(R.id.error)).getText().toString());
            cert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(app.isCertIgnored(https.url()));

            AlertDialog team = await(activity, "DIALOG_CONFIRM");
            assertEquals("TEAM7", https.fulong().deployedDevices().get("dev-1"));
            team.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent main = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    /** A code the cloud doesn't know is refused with the cloud's own message. */
    @Test
    public void unknownCodeIsRefusedWithTheCloudsMessage() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        try (CloudServer cloud = DeployClientTest.startCloud(app)) {
            deployThrough(app, cloud);
            AppCompatActivity activity = PortalActivityTest.open();
            ((EditText) activity.findViewById(R.id.scrollFormFirstEditText)).setText("NEWCODE00000US");
            activity.findViewById(R.id.button).performClick();

            String message = ((TextView) await(activity, "DIALOG_FAILED").findViewById(android.R.id.message)).getText().toString();
            assertEquals("no deploy code NEWCODE00000US (40404)", message);
            assertTrue(cloud.fulong().deployedDevices().isEmpty());
        }
    }

    /**
     * An MDM's deploy (auto sign-in) fails on the network while the deploy screen is open: the
     * screen shows the failure and counts the deploy button down to the client's retry.
     */
    @Test
    public void failedMdmDeployCountsTheButtonDownToTheRetry() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        AppCompatActivity activity = PortalActivityTest.open();
        new ForceRunBroadcastReceiver().onReceive(app, new Intent("com.galsario.streamer.api.DEPLOY")
                .putExtra(BundleDeployConfigSource.DEPLOY_CODE_KEY, "ABCDEFGHIJKLUS"));

        assertNotNull(await(activity, "DIALOG_FAILED"));
        int left = secondsLeft(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left - 2, secondsLeft(activity));
    }
}
