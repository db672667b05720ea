package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsario.fulong.FulongEnv;
import com.galsario.fulong.json.FulongPolicysJson;
import com.galsario.lookup.utils.GsonHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {

    private static FulongPolicysJson json(String text) {
        return GsonHolder.getGson().fromJson(text, FulongPolicysJson.class);
    }

    @Test
    public void serverPolicyIsMergedIntoTheDevicesSections() {
        FulongEnv.getInstance().setDeviceInfo(new FulongEnv.DeviceInfo() {
            public String getMacAddress() { return null; }
            public String getOsVersion() { return "15"; }
            public String getAppVersion() { return "3.7.4.16"; }
            public int getSdkVersion() { return 35; }
            public long getUptime() { return 0; }
        });
        FulongPolicysJson local = json("{\"policy\":{\"sharing\":{\"setting\":\"2\"},"
                + "\"inventory\":{\"setting\":\"0\"},\"schedule_file\":{\"action_id\":\"file-1\"}}}");
        PolicyManager manager = new PolicyManager(local.getPolicy(), new FulongPolicysJson.FulongPreferencePolicy(),
                new FulongPolicysJson.FulongEMMPolicy(), "dev-1", null);

        PolicyManager.PolicyChanges changes = manager.mergePolicy(json("{\"policy\":{"
                + "\"sharing\":{\"setting\":\"0\",\"mode\":\"RO\"},"
                + "\"schedule_command\":{\"action_id\":\"cmd-7\",\"setting\":\"0 3 * * *\"}}}"));

        FulongPolicysJson.FulongPolicy merged = manager.getPolicyJson().getPolicy();
        assertTrue(changes.isChanged());
        // Sharing went from 2 (its own old value, not the inventory's 0) to not shared.
        assertTrue(changes.isSharingStopped());
        assertEquals("0", merged.getSharing().getSetting());
        assertEquals("cmd-7", merged.getScheduleCommand().getActionId());
        assertEquals("file-1", merged.getScheduleFile().getActionId());
        assertEquals("dev-1", manager.getPolicyJson().getDevUuid());
        assertEquals("Android 15", manager.getPolicyJson().getSysInfo().getOsVersion());
        assertTrue(manager.getPolicyJson().getReadonly());
    }
}
