package com.galsario.fulong;

import java.util.Locale;

/**
 * What the app tells the Fulong API about itself: os, product, brand, client (OEM) code and
 * version. Immutable.
 */
public class FulongConfig {

    private final String os;
    private final String product;
    private final String brand;
    private final String clientCode;
    private final String version;

    private FulongConfig(Builder builder) {
        os = builder.os;
        product = builder.product;
        brand = builder.brand;
        clientCode = builder.clientCode;
        version = builder.version;
    }

    public String getProduct() {
        return product;
    }

    /** The OS the app runs on, as the lookup calls it ("android"). */
    public String getPlatform() {
        return os;
    }

    public String getVersion() {
        return version;
    }

    /**
     * "brand-product/version (os; client)", e.g. "galsario2-SRS/3.7.4.16 (android; )".
     */
    public String getUserAgent() {
        return String.format(Locale.US, "%s-%s/%s (%s; %s)", brand, product, version, os, clientCode);
    }

    public static class Builder {
        private String os = "android";
        private String product = "";
        private String brand = "";
        private String clientCode = "";
        private String version = "";

        public Builder setOs(String os) {
            this.os = os;
            return this;
        }

        public Builder setProduct(String product) {
            this.product = product;
            return this;
        }

        public Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder setClientCode(String clientCode) {
            this.clientCode = clientCode;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public FulongConfig build() {
            return new FulongConfig(this);
        }
    }
}
