/*
 * Turns an Android Bundle into deploy code info by reading a fixed set of string, boolean and int
 * keys, logging each value it finds, and passing them to a CodeInfoBuilder. build returns a result
 * only when the deploy code key holds a non-empty string, and returns null otherwise. Optional
 * boolean keys are carried as nullable Boolean so that an absent key and false stay distinct.
 * Gateway-related values are passed on only with a gateway address, and a gateway certificate is
 * parsed as X.509 so it can be logged.
 */
package com.galsario.streamer.portal;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleDeployConfigSource implements DeployClient.CodeInfo.CodeInfoBuildable {
    public final static String GATEWAY_ADDRESS_KEY = "MDM_DEPLOY_GATEWAY_ADDRESS";
    public final static String RELAY_ADDRESS_KEY = "MDM_DEPLOY_RELAY_ADDRESS";
    public final static String PRODUCT_KEY = "MDM_DEPLOY_PRODUCT";
    public final static String DEPLOY_CODE_KEY = "MDM_DEPLOY_CODE";
    public final static String GATEWAY_CERT_IGNORE_KEY = "MDM_DEPLOY_GATEWAY_CERT_IGNORE";
    public final static String GATEWAY_CERT_KEY = "MDM_DEPLOY_GATEWAY_CERT";
    public final static String CUSTOM_NAME_KEY = "MDM_DEPLOY_CUSTOM_NAME";
    public final static String CUSTOM_SERIAL_KEY = "MDM_DEPLOY_CUSTOM_SERIAL";
    public final static String SYSTEM_SETTING_KEY = "MDM_ENABLE_CONFIG_SYSTEM_SETTING";
    public final static String CHECK_ADDON_KEY = "MDM_ENABLE_CHECK_ADDON";
    public final static String DEFAULT_LANGUAGE_KEY = "MDM_DEFAULT_LANGUAGE";
    public final static String CUSTOM_TOKEN_RULE_KEY = "MDM_DEPLOY_CUSTOM_TOKEN_RULE";
    public final static String DISABLE_CHECK_SRS_KEY = "MDM_DISABLE_CHECK_SRS";

    private final Logger log = LoggerFactory.getLogger("ST-SRS");
    private final Bundle bundle;

    public BundleDeployConfigSource(Bundle bundle) {
        this.bundle = bundle;
    }


    @Override
    public DeployClient.CodeInfo build() {
        // A null bundle, or one without the deploy code key, yields null so the caller can treat
        // this source as absent.
        if (bundle == null) return null;

        if (bundle.containsKey(DEPLOY_CODE_KEY)) {
            final String product;
            final String addrApi;
            final String addrRelay;
            final String gatewayCert;
            final String deployCode;
            final boolean certIgnore;
            final String customName;
            final String customSerial;
            final Boolean systemSetting;
            final Boolean checkAddon;
            final Boolean disableCheckSrs;
            final String defaultLanguage;
            final int customTokenRule;

            product = bundle.getString(PRODUCT_KEY);
            if (!TextUtils.isEmpty(product)) {
                log.info("MDM Product <{}>", product);
            }

            addrApi = bundle.getString(GATEWAY_ADDRESS_KEY);
            if (!TextUtils.isEmpty(addrApi)) {
                log.info("MDM GatewayAPI <{}>", addrApi);
            }

            // Read only when the key is present, and false otherwise; Bundle.getBoolean returns
            // its default when the stored value is not a boolean, so a mistyped entry also reads
            // as false.
            if (bundle.containsKey(GATEWAY_CERT_IGNORE_KEY)) {
                certIgnore = bundle.getBoolean(GATEWAY_CERT_IGNORE_KEY, false);
                log.info("MDM GatewayCertIgnore <{}>", certIgnore);
            } else {
                certIgnore = false;
            }

            addrRelay = bundle.getString(RELAY_ADDRESS_KEY);
            if (!TextUtils.isEmpty(addrRelay)) {
                log.info("MDM RelayAPI <{}>", addrRelay);
            }

            gatewayCert = bundle.getString(GATEWAY_CERT_KEY);
            if (!TextUtils.isEmpty(gatewayCert)) {
                X509Certificate cert;
                // Accepts either full PEM text or the bare base64 body; a body without the BEGIN
                // marker is wrapped in BEGIN and END lines before parsing.
                boolean beginCert = gatewayCert.startsWith("-----BEGIN CERTIFICATE-----");
                String certRaw = gatewayCert;
                StringBuilder sb = new StringBuilder();

                if (!beginCert) {
                    sb.append("-----BEGIN CERTIFICATE-----\n");
                }

                sb.append(certRaw);

                if (!beginCert) {
                    sb.append("-----END CERTIFICATE-----\n");
                }

                // The parsed certificate is only logged, and a parse failure only logs a warning,
                // so a bad certificate never makes build return null.
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sb.toString().getBytes()));
                    log.info("MDM Gateway certificate <{}> issuer <{}>", cert.getSubjectX500Principal().getName(), cert.getIssuerX500Principal().getName());
                } catch (CertificateException e) {
                    log.warn("Failed to parse certificate\n", e);
                }
            }

            customName = bundle.getString(CUSTOM_NAME_KEY);
            if (!TextUtils.isEmpty(customName)) {
                log.info("MDM CustomName <{}>", customName);
            }

            customSerial = bundle.getString(CUSTOM_SERIAL_KEY);
            if (!TextUtils.isEmpty(customSerial)) {
                log.info("MDM CustomSerial <{}>", customSerial);
            }

            // An absent or non-int value reads as 0, and the value is logged whatever it is.
            customTokenRule = bundle.getInt(CUSTOM_TOKEN_RULE_KEY, 0);
            log.info("MDM CustomTokenRule <{}>", customTokenRule);

            // These three flags are tri-state: null when the key is absent, so the builder can
            // tell unset from false. For a non-boolean value, system setting and addon check
            // default to true, while the SRS-disable flag defaults to false.
            if (bundle.containsKey(SYSTEM_SETTING_KEY)) {
                systemSetting = bundle.getBoolean(SYSTEM_SETTING_KEY, true);
                log.info("MDM SystemSetting <{}>", systemSetting);
            } else {
                systemSetting = null;
            }

            if (bundle.containsKey(CHECK_ADDON_KEY)) {
                checkAddon = bundle.getBoolean(CHECK_ADDON_KEY, true);
                log.info("MDM CheckAddon <{}>", checkAddon);
            } else {
                checkAddon = null;
            }

            if (bundle.containsKey(DISABLE_CHECK_SRS_KEY)) {
                disableCheckSrs = bundle.getBoolean(DISABLE_CHECK_SRS_KEY, false);
                log.info("MDM disable check srs <{}>", disableCheckSrs);
            } else {
                disableCheckSrs = null;
            }

            defaultLanguage = bundle.getString(DEFAULT_LANGUAGE_KEY);
            if (!TextUtils.isEmpty(defaultLanguage)) {
                log.info("MDM DefaultLanguage <{}>", defaultLanguage);
            }

            // The key can exist yet hold an empty or non-string value; then the whole config is
            // rejected with null, even though every other field has already been read and logged.
            deployCode = bundle.getString(DEPLOY_CODE_KEY);
            if (!TextUtils.isEmpty(deployCode)) {
                log.info("MDM DeployCode <{}>", deployCode);
            } else {
                // should have deploy code. fall back as no valid deploy code
                return null;
            }

            final DeployClient.CodeInfo.CodeInfoBuilder builder = new DeployClient.CodeInfo.CodeInfoBuilder()
                    .setCode(deployCode)
                    .setProduct(product)
                    .setCustomName(customName)
                    .setCustomSerial(customSerial)
                    .setEnableSystemSetting(systemSetting)
                    .setEnableCheckAddon(checkAddon)
                    .setDisableCheckSrs(disableCheckSrs)
                    .setDefaultLanguage(defaultLanguage)
                    .setCustomTokenRule(customTokenRule);

            // Relay address and certificate-ignore are applied only with a non-empty gateway
            // address; without one, any relay address or ignore flag in the bundle is dropped.
            if (!TextUtils.isEmpty(addrApi)) {
                builder.setAddrApi(addrApi)
                        .setAddrRelay(addrRelay)
                        .setCertIgnore(certIgnore);
            }

            return builder.build();
        }
        return null;
    }
}
