/*
 * Builds the ordered list of lookup server addresses from a validated Config, and manipulates the
 * packed infra generation value that selects them. InfraGen packs four bytes into one int: high in
 * the top byte, then low, force and current. getServers walks the generation numbers from the
 * larger of high and force down to the larger of low and force, one address per number, so list
 * position i matches the number that buildInfraGen computes for index i. In special mode the
 * configured server list is returned as given. mergeInfraGen decides whether a newly received
 * value replaces the stored one or only keeps its current byte.
 */
package com.galsario.streamer.portal.lookup;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util2.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAddressFactory implements ServerAddressSource {
    private static final Logger logger = LoggerFactory.getLogger("ST-ServerAddressFactory");

    /**
     * Read-only view of the packed value. For example, 0x04010002 gives high 4, low 1, force 0 and
     * current 2.
     */
    public static class InfraGen {
        public final int value;

        public InfraGen(String gen) {
            int value = 0;
            try {
                // Skips the first two characters and reads the rest as hexadecimal, so
                // "0x04010002" parses to 0x04010002. A null, too short or non-hex string, or
                // digits beyond the int range, leaves the value at 0.
                value = Integer.parseInt(gen.substring(2), 16);
            } catch (Exception ignored) {
            }
            this.value = value;
        }

        public InfraGen(int value) {
            this.value = value;
        }

        public InfraGen(int high, int low, int force, int current) {
            // Each part is expected to fit in one byte; a larger low, force or current would spill
            // into the byte above.
            value = (high << 24 | low << 16 | force << 8 | current);
        }

        public int getCurrent() {
            return value & 0xff;
        }

        public int getMaxHighForce() {
            return Math.max(getHigh(), getForce());
        }

        public int getMaxLowForce() {
            return Math.max(getLow(), getForce());
        }

        public int getForce() {
            return (value & 0xff00) >> 8;
        }

        public int getHigh() {
            return value >> 24;
        }

        public int getLow() {
            return (value & 0xff0000) >> 16;
        }

        public int[] toArray() {
            int high    = value >> 24;
            int low     = (value & 0xff0000) >> 16;
            int force   = (value & 0xff00) >> 8;
            int current = (value & 0xff);
            return new int[]{high, low, force, current};
        }
    }

    /**
     * All settings are immutable except infraGen, which can be replaced after building. Only the
     * builder can create a Config.
     */
    public static class Config {
        public final String        oemCode;
        public final String        productLine;
        public final String        endpoint;
        public final String        platform;
        public final String        version;
        public       InfraGen      infraGen;
        public final boolean       specialMode;
        public final List<String>  servers;

        /**
         * The stored version has no letters or dots left, so sending it through setVersion and
         * build again leaves it unchanged.
         */
        public ConfigBuilder toBuilder() {
            return new ConfigBuilder().setOemCode(oemCode)
                    .setProductLine(productLine)
                    .setEndpoint(endpoint)
                    .setPlatform(platform)
                    .setInfraGen(infraGen)
                    .setVersion(version)
                    .setSpecialMode(specialMode)
                    .setServers(servers);
        }

        public void setInfraGen(int infraGen) {
            // Only positive values are accepted here, unlike the builder's setInfraGenValue, which
            // takes any int.
            if (infraGen <= 0) {
                throw new IllegalArgumentException("infra_gen is bad value: " + infraGen);
            }
            this.infraGen = new InfraGen(infraGen);
        }

        @Override
        public String toString() {
            // The servers list is not printed. infraGen appears in decimal and hex, or empty when
            // it is unset.
            return "Config{" +
                   "oemCode ='" + oemCode + '\'' +
                   "productLine='" + productLine + '\'' +
                   ", endpoint='" + endpoint + '\'' +
                   ", platform='" + platform + '\'' +
                   ", version='" + version + '\'' +
                   ", infraGen=" + (infraGen != null ? infraGen.value + "(0x" + Integer.toHexString(infraGen.value) + ")" : "") +
                   ", isSpecialMode=" + specialMode +
                   '}';
        }

        private Config(final ConfigBuilder builder) {
            oemCode = builder.oemCode;
            productLine = builder.productLine;
            endpoint = builder.endpoint;
            platform = builder.platform;
            version = builder.version;
            infraGen = builder.infraGen;
            specialMode = builder.specialMode;
            servers = builder.servers;
            // Special mode must come with at least one server, since getServers then returns that
            // list in place of built addresses.
            if (specialMode && (this.servers == null || this.servers.isEmpty())) {
                throw new IllegalArgumentException("Config is special mode, but special-mode list is empty!");
            }
        }

        public static class ConfigBuilder {
            private String       oemCode;
            private String       productLine;
            private String       endpoint;
            /**
             * Defaults to "android", so build passes the platform check unless the platform is set
             * to empty.
             */
            private String       platform = "android";
            private String       version;
            private InfraGen     infraGen;
            private boolean      specialMode;
            private List<String> servers;

            /**
             * oemCode, infraGen and servers are optional here; the four checked strings must be
             * non-empty.
             */
            public Config build() {
                if (StringUtils.isEmpty(productLine)) {
                    throw new IllegalArgumentException("productLine is empty!");
                }

                if (StringUtils.isEmpty(endpoint)) {
                    throw new IllegalArgumentException("endpoint is empty!");
                }

                if (StringUtils.isEmpty(platform)) {
                    throw new IllegalArgumentException("platform is empty!");
                }

                if (StringUtils.isEmpty(version)) {
                    throw new IllegalArgumentException("version is empty!");
                }
                // Dots are removed after setVersion has already turned letters into 0, so "3.7.1b"
                // becomes "3.7.10" and then "3710".
                version = version.replace(".", "");

                return new Config(this);
            }

            public ConfigBuilder setEndpoint(String endpoint) {
                this.endpoint = endpoint;
                return this;
            }

            public ConfigBuilder setInfraGenValue(int infraGen) {
                this.infraGen = new InfraGen(infraGen);
                return this;
            }

            public ConfigBuilder setInfraGen(InfraGen infraGen) {
                this.infraGen = infraGen;
                return this;
            }

            public ConfigBuilder setSpecialMode(final boolean specialMode) {
                this.specialMode = specialMode;
                return this;
            }

            public ConfigBuilder setOemCode(String oemCode) {
                this.oemCode = oemCode;
                return this;
            }

            public ConfigBuilder setPlatform(String platform) {
                this.platform = platform;
                return this;
            }

            public ConfigBuilder setProductLine(String productLine) {
                this.productLine = productLine;
                return this;
            }

            public ConfigBuilder setServers(final List<String> servers) {
                this.servers = servers;
                return this;
            }

            public ConfigBuilder setVersion(String version) {
                this.version = version.replaceAll("[a-zA-Z]", "0");
                return this;
            }
        }
    }

    public static final String URL_PREFIX      = "https://st-lookup-v1-";
    public static final String HTTPS_PREFIX    = "https://";
    public static final String LOOKUP_INFIX    = "-lookup-v1-";
    public static final String API_SUFFIX      = ".api.vendor.example";

    private final Config config;

    public ServerAddressFactory(final Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        this.config = config;
    }

    /**
     * Compare two infra_gen values.
     * first: whether the new infra_gen has to be taken over as it is.
     * second: the resulting infra_gen.
     *
     * @param base    A infra_gen
     * @param another A infra_gen to compare
     * @return pair of mark and resulting infra_gen
     */
    public static Pair<Boolean, Integer> mergeInfraGen(int base, int another) {
        if (base == another) {
            return new Pair<>(false, base);
        }

        InfraGen baseInfra    = new InfraGen(base);
        InfraGen anotherInfra = new InfraGen(another);

        // The new value is taken as is when the high byte changed, or when the stored current byte
        // differs from the stored high byte. Otherwise the new value is kept but with the stored
        // current byte. Example: base 0x03010003 and another 0x03010102 share high 3, and base
        // current equals 3, giving (false, 0x03010103).
        if (baseInfra.getHigh() != anotherInfra.getHigh()
            || baseInfra.getCurrent() != baseInfra.getHigh()) {
            return new Pair<>(true, another);
        } else {
            return new Pair<>(false,
                              another & 0xffffff00
                              | baseInfra.getCurrent());
        }
    }

    private void logServers(List<String> servers) {
        StringBuilder logLookupServers = new StringBuilder();
        logLookupServers.append("[\n");
        for (String s : servers) {
            logLookupServers.append(s);
            logLookupServers.append("\n");
        }
        logLookupServers.append("]");
        logger.debug("lookup servers:{}", logLookupServers.toString());
    }

    /**
     * Build infra_gen with index and old infra_gen data.
     *
     * @param index  which next endpoint.
     * @param oldGen old infra_gen data.
     * @return new infra_gen
     * @throws IllegalArgumentException when index is bad.
     */
    public static int buildInfraGen(final int index, int oldGen) {
        final InfraGen infraGen = new InfraGen(oldGen);
        final int      high     = infraGen.getHigh();
        final int      low      = infraGen.getLow();
        final int      force    = infraGen.getForce();
        final int      current  = infraGen.getCurrent();
        // lastIdx is the generation number of list position 0 in getServers.
        final int      lastIdx  = infraGen.getMaxHighForce();

        // Check next index is legal or not.
        int nextCurrent = lastIdx - index;
        // Example: old 0x03010000 has high 3, low 1 and force 0. Index 0 gives current 3 and index
        // 2 gives 1, while index 3 gives 0, which is below max(low, force) = 1 and throws.
        if (nextCurrent < infraGen.getMaxLowForce()) {
            logger.error("When high:{} and force:{}, index:{} is invalid.", high, force, index);
            throw new IllegalArgumentException("Bad index.");
        }
        // Only the current byte changes; high, low and force are copied from the old value.
        final int newInfraGen = (high << 24 | low << 16 | force << 8 | nextCurrent);
        logger.info("high:{}, low:{}, force:{}, current:{}, newInfraGen:{}", high, low, force, nextCurrent, newInfraGen);

        return newInfraGen;
    }

    /**
     * Build lookup servers.
     *
     * @return list of lookup server addresses
     */
    @Override
    public List<String> getServers() {
        logger.info("GLAddressFactory config:{}", config);
        // The configured list is returned without lowercasing or generation suffixes.
        if (config.specialMode) {
            logServers(config.servers);
            return config.servers;
        }
        final String linkPrefix, linkPrefixGen;
        // With no oemCode the fixed prefix is used; otherwise the OEM code is placed between the
        // https scheme and the lookup infix.
        if (StringUtils.isEmpty(config.oemCode)) {
            linkPrefix = URL_PREFIX;
        } else {
            linkPrefix = HTTPS_PREFIX + config.oemCode + LOOKUP_INFIX;
        }
        linkPrefixGen = linkPrefix + config.productLine + "-" + config.endpoint +
                        "-" + config.platform + "-" + config.version + "-g";

        final String linkPrefixGenLow = linkPrefix + config.productLine + "-" + config.endpoint +
                                        "-" + config.platform + "-" + config.version;

        List<String> liveServers = new ArrayList<>();
        // Build final server links.
        int index     = config.infraGen.getMaxHighForce();
        int lastIndex = config.infraGen.getMaxLowForce();
        // Generation numbers above 2 get a "-g" suffix, while 2 and below all map to the same
        // unsuffixed host. So high 4, low 1 and force 0 yield hosts for g4 and g3, followed by two
        // identical plain hosts.
        for (int current = index; current >= lastIndex; current--) {
            String link = ((current > 2) ? linkPrefixGen + current : linkPrefixGenLow) + API_SUFFIX;
            // Lowercased with a fixed locale, so the host name does not depend on the device
            // language.
            liveServers.add(link.toLowerCase(Locale.US));
        }

        logServers(liveServers);

        return liveServers;
    }

    public Config getConfig() {
        return config;
    }
}
