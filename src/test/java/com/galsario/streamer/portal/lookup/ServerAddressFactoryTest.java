package com.galsario.streamer.portal.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Pair;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The infra-gen rules that pick the lookup hosts (examples from the class's own comments). */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressFactoryTest {

    private static ServerAddressFactory.Config.ConfigBuilder config(int infraGen) {
        return new ServerAddressFactory.Config.ConfigBuilder().setProductLine("SRS").setEndpoint("univ")
                .setVersion("3.7.4.0").setInfraGenValue(infraGen);
    }

    @Test
    public void lookupHostsFollowTheInfraGenAndServerInfraGenChangesMerge() {
        // high 5, low 2: hosts g5 down to g3, then the plain one; the OEM code replaces "st"
        assertEquals(List.of("https://st-lookup-v1-srs-univ-android-3740-g5.api.vendor.example",
                        "https://st-lookup-v1-srs-univ-android-3740-g4.api.vendor.example",
                        "https://st-lookup-v1-srs-univ-android-3740-g3.api.vendor.example",
                        "https://st-lookup-v1-srs-univ-android-3740.api.vendor.example"),
                new ServerAddressFactory(config(new ServerAddressFactory.InfraGen(5, 2, 0, 5).value).build()).getServers());
        assertEquals(List.of("https://stra04-lookup-v1-srs-univ-android-3740-g3.api.vendor.example"),
                new ServerAddressFactory(config(0x03030003).setOemCode("STRA04").build()).getServers());

        // same high and base on its top index: keep base's current; otherwise take the new value
        assertMerge(false, 0x03020103, ServerAddressFactory.mergeInfraGen(0x03010003, 0x03020101));
        assertMerge(false, 0x03010003, ServerAddressFactory.mergeInfraGen(0x03010003, 0x03010003));
        assertMerge(true, 0x04010004, ServerAddressFactory.mergeInfraGen(0x03010003, 0x04010004));
        assertMerge(true, 0x03020101, ServerAddressFactory.mergeInfraGen(0x03010002, 0x03020101));

        // the index counts down from high to low
        assertEquals(0x05020005, ServerAddressFactory.buildInfraGen(0, 0x05020001));
        assertEquals(0x05020002, ServerAddressFactory.buildInfraGen(3, 0x05020001));
        assertThrows(IllegalArgumentException.class, () -> ServerAddressFactory.buildInfraGen(4, 0x05020001));
    }

    private static void assertMerge(boolean takeOver, int infraGen, Pair<Boolean, Integer> merged) {
        assertEquals(takeOver, merged.first);
        assertEquals(Integer.valueOf(infraGen), merged.second);
    }
}
