package com.galsario.streamer.portal;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * The deploy settings shipped with the app (assets/config.deploy.json); field names are the JSON
 * keys.
 */
public class DefaultConfig {
    public String gateway_address;
    public String relay_address;
    public Boolean gateway_cert_ignore;
    public String deploy_code;
    public String deploy_product;
    public String custom_name;
    public String custom_serial;
    public Boolean rand_uuid;
    public Boolean system_setting;
    public String default_language;
    public int custom_token_rule;
    public Integer infra_gen;

    /** Reads one DefaultConfig from JSON text; null for empty input. */
    public static class DefaultConfigReader {
        private final Reader reader;

        public DefaultConfigReader(Reader reader) {
            this.reader = reader;
        }

        public DefaultConfig read() {
            return new Gson().fromJson(reader, DefaultConfig.class);
        }
    }
}
