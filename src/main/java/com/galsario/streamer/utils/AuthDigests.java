/*
 * Derives SHA-1 digests used as authentication and probe keys from account identifiers, passwords,
 * tokens and credentials. SharedAuthDigest.computeAuth picks one of three private builders from
 * whether a token is present and from bits of forceAuth; ProbeKeys.forType picks one of three
 * single-input hashes by ProbeType. Each builder returns null for empty required input or after
 * logging a caught exception, so callers must handle a null key. No state is kept between calls.
 */
package com.galsario.streamer.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthDigests {
    /**
     * Looked up by the name ST-SRS rather than by class, so this logger shares that name's level
     * and output with VoiceCallNotifier.
     */
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private static final boolean VERBOSE = false;

    public static class SharedAuthDigest {
        /**
         * A non-empty token always selects sharedAuthDigest, with security included only when bit
         * 0x04 or 0x01 is set and 0x08 is not. Without a token, 0x08 beats 0x04, which beats 0x01.
         * Example: forceAuth 0x0C and no token matches 0x08 first, giving baseAuthDigest(spid,
         * password).
         */
        public static byte[] computeAuth(
                String spid,
                String password,
                final String security,
                final int forceAuth,
                final String credential,
                final String token) {
            if (!TextUtils.isEmpty(token)) {
                if ((forceAuth & 0x08) > 0) {
                    return sharedAuthDigest(token, credential, null);
                } else if ((forceAuth & 0x5) > 0) {
                    return sharedAuthDigest(token, credential, security);
                } else {
                    return sharedAuthDigest(token, credential, null);
                }
            } else {
                if ((forceAuth & 0x08) > 0) {
                    return baseAuthDigest(spid, password);
                } else if ((forceAuth & 0x04) > 0) {
                    return securityAuthDigest(spid, password, security);
                } else if ((forceAuth & 0x01) > 0) {
                    // Bit 0x01 alone passes security in the password position, so the digest is
                    // SHA-1 of the lowercased spid followed by security.
                    return baseAuthDigest(spid, security);
                } else {
                    // No recognised bit, including forceAuth 0 or a value with only bit 0x02,
                    // falls back to the plain spid and password digest.
                    return baseAuthDigest(spid, password);
                }
            }
        }

        /**
         * Returns SHA-1 over the bytes of the US-locale lowercased spid joined with pwd, or null
         * if either is empty or null.
         */
        private static byte[] baseAuthDigest(String spid, String pwd) {
            if (TextUtils.isEmpty(spid)) {
                return null;
            }
            if (TextUtils.isEmpty(pwd)) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // Locale.US keeps lowercasing independent of the device locale, so one spid hashes
                // the same on every device.
                digest.update((spid.toLowerCase(Locale.US) + pwd).getBytes());
                byte[] authDigest = digest.digest();
                return authDigest;
            } catch (Exception ex) {
                LOG.warn("Failed to generate base auth\n", ex);
            }
            return null;
        }

        /**
         * Same prefix as baseAuthDigest; when security is non-empty, the DigestUtils.sha1 result
         * of its bytes is fed in afterward, so an empty security gives exactly the base digest.
         */
        private static byte[] securityAuthDigest(String spid, String pwd, @Nullable String security) {
            if (TextUtils.isEmpty(spid)) {
                return null;
            }
            if (TextUtils.isEmpty(pwd)) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update((spid.toLowerCase(Locale.US) + pwd).getBytes());
                if (!TextUtils.isEmpty(security)) {
                    byte[] sha1_security = DigestUtils.sha1(security.getBytes());
                    digest.update(sha1_security);
                }
                byte[] authDigest = digest.digest();
                return authDigest;
            } catch (Exception ex) {
                LOG.warn("Failed to generate security auth\n", ex);
            }
            return null;
        }

        /**
         * Hashes the token bytes, then the bytes HexUtils.hexToBytes makes from credential, then
         * optionally the security digest; the order of updates fixes the result. An empty token or
         * credential returns null.
         */
        private static byte[] sharedAuthDigest(String token, String credential, @Nullable String security) {
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            if (TextUtils.isEmpty(credential)) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update((token.getBytes()));
                // credential is read as hex text; any exception from this step is caught below and
                // yields null.
                digest.update(HexUtils.hexToBytes(credential));
                if (!TextUtils.isEmpty(security)) {
                    byte[] sha1_security = DigestUtils.sha1(security.getBytes());
                    digest.update(sha1_security);
                }
                byte[] authDigest = digest.digest();
                return authDigest;
            } catch (Exception ex) {
                LOG.warn("Failed to generate shared auth\n", ex);
            }
            return null;
        }
    }

    /**
     * Each probe key is a plain SHA-1 digest of one input; only the spid variant lowercases its
     * input first.
     */
    public static class ProbeKeys {
        public enum ProbeType {
            PROBE_TYPE_MASK_SPID,
            PROBE_TYPE_MASK_SOS,
            PROBE_TYPE_MASK_RMM,
        }

        /**
         * Only the argument matching type is read, so the others may be null. A null type makes
         * the switch throw NullPointerException.
         */
        public static byte[] forType(ProbeType type, String spid, String token, String relayKey) {
            switch (type) {
                case PROBE_TYPE_MASK_SPID:
                    return spidProbeKey(spid);
                case PROBE_TYPE_MASK_SOS:
                    return sosProbeKey(token);
                case PROBE_TYPE_MASK_RMM:
                    return relayProbeKey(relayKey);
                default:
                    return null;
            }
        }

        private static byte[] spidProbeKey(String spid) {
            if (TextUtils.isEmpty(spid)) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(spid.toLowerCase(Locale.US).getBytes());
                byte[] probeKey = digest.digest();
                return probeKey;
            } catch (NoSuchAlgorithmException ex) {
                LOG.warn("Failed to generate probe key\n", ex);
            }
            return null;
        }

        private static byte[] sosProbeKey(String token) {
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(token.getBytes());
                byte[] probeKey = digest.digest();
                return probeKey;
            } catch (NoSuchAlgorithmException ex) {
                LOG.warn("Failed to generate probe key\n", ex);
            }
            return null;
        }

        private static byte[] relayProbeKey(String relayKey) {
            if (TextUtils.isEmpty(relayKey)) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(relayKey.getBytes());
                byte[] probeKey = digest.digest();
                return probeKey;
            } catch (NoSuchAlgorithmException ex) {
                LOG.warn("Failed to generate probe key\n", ex);
            }
            return null;
        }
    }
}
