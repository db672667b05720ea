/*
 * Holds 27 string constants, each a name paired with its own text. As compile-time constants,
 * their values are inlined into callers, so changing one means rebuilding those callers.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface RemoteToolNames {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }
    String RMM_TEST_NAME = "RMM_TEST";
    String PRIMARY_BRAND = "Galsario";
    String RECOMOT = "Recomot";
    /**
     * Constants with a trailing 2 hold text that also ends in 2, so they never equal their
     * unsuffixed partners further down the list.
     */
    String ATERA2 = "Atera2";
    String ADDIGY2 = "Addigy2";
    String SWIF = "SWIF";
    String MAGMA3 = "Magma3";
    String GUGENKA = "Gugenka";
    String SUPEROPS_AI2 = "SuperOps.ai2";
    String SYNCROMSP2 = "SyncroMSP2";
    String BANYAN_HILLS = "Banyan Hills";
    String SUPEROPS_AI = "SuperOps.ai";
    String DOMOTZ = "Domotz";
    String REEVERT = "Reevert";
    String TIFLUX = "TiFlux";
    String CONTINUUM = "Continuum";
    String ADDIGY = "Addigy";
    String KACE = "KACE";
    String B2M = "B2M";
    String APPTEC = "AppTec";
    String FILEWAVE = "FileWave";
    String SYNCROMSP = "SyncroMSP";
    String NOTIFY = "Notify";
    String NINJA = "Ninja";
    String SOLUTION_UNION = "Solution Union";
    String NAVERISK = "Naverisk";
    String ATERA = "Atera";
}
