/*
 * Builds deploy code info from a JSON stream by reading it into a DefaultConfig and copying its
 * fields into a CodeInfoBuilder. Gateway address, relay address and certificate-ignore are copied
 * only when the gateway address is non-empty. A null stream or a null parsed config gives null,
 * and so does a JSON syntax, JSON I/O or illegal-argument exception, which is logged as a warning.
 */
package com.galsario.streamer.portal;

import com.google.common.base.Strings;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonDeployConfigSource implements DeployClient.CodeInfo.CodeInfoBuildable {

    private final Logger log = LoggerFactory.getLogger("ST-CSRS");
    private final InputStream stream;

    public JsonDeployConfigSource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public DeployClient.CodeInfo build() {
        if (stream == null) return null;
        try {
                DefaultConfig.DefaultConfigReader reader = new DefaultConfig.DefaultConfigReader(new InputStreamReader(stream));
                DefaultConfig config = reader.read();
                if (config == null) return null;
                DeployClient.CodeInfo.CodeInfoBuilder builder = new DeployClient.CodeInfo.CodeInfoBuilder();
                // A null gateway_cert_ignore becomes false through Boolean.TRUE.equals, so a null
                // Boolean is never unboxed.
                if (!Strings.isNullOrEmpty(config.gateway_address)) {
                    // the gateway settings are only taken when gateway_address exists
                    builder.setAddrApi(config.gateway_address)
                            .setAddrRelay(config.relay_address)
                            .setCertIgnore(Boolean.TRUE.equals(config.gateway_cert_ignore));
                }
                // Unlike the Bundle source, no deploy-code check is made here, and the random-UUID
                // and infra-gen options are set while addon check and SRS-disable are not.
                builder.setCode(config.deploy_code)
                        .setProduct(config.deploy_product)
                        .setCustomName(config.custom_name)
                        .setCustomSerial(config.custom_serial)
                        .setEnableRandomUUID(config.rand_uuid)
                        .setEnableSystemSetting(config.system_setting)
                        .setDefaultLanguage(config.default_language)
                        .setCustomTokenRule(config.custom_token_rule)
                        .setInfraGen(config.infra_gen);
                return builder.build();
        }
        catch (JsonSyntaxException e) {
            log.warn("Failed to parse deploy config from json file, exception:{}", e.getMessage());
        }
        catch (JsonIOException e) {
            log.warn("Failed to parse deploy config from json file, exception:{}", e.getMessage());
        }
        catch (IllegalArgumentException e) {
            log.warn("Failed to parse deploy config from json file, exception:{}", e.getMessage());
        }

        return null;
    }
}
