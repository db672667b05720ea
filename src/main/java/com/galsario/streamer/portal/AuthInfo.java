/*
 * Describes the outcome of a portal login as a set of public mutable fields: auth type, instance
 * uuid, capability sets, auto-registration flags, team data and server addresses. Values are
 * gathered through AuthInfoBuilder, whose setters write into one private working instance and
 * return the builder for chaining. build() then copies that instance field by field into a fresh
 * AuthInfo. Because both constructors are private, code outside the class gets instances only
 * through the builder.
 */
package com.galsario.streamer.portal;

import com.galsario.fulong.Capability;

public class AuthInfo {
    /**
     * Which login flow produced this info; the base login reports RMM unless a subclass overrides
     * getAuthType.
     */
    public PortalClient.PortalAuthType authType;
    /**
     * Random string fixed once per login object, so every AuthInfo built by the same login object
     * carries the same value.
     */
    public String uuid;
    public Capability capability;
    public boolean autoRegDevice;
    public boolean autoRegToken;
    /**
     * Stays 0 unless set; the login code sets it only for team accounts.
     */
    public int teamId;
    public String teamCode;
    public String address;
    public String addressRelay;
    public String addressPremium;
    public String addressRfe;
    public boolean enterprise;
    /**
     * Stays 0 unless a region lookup client was available when the info was built.
     */
    public int infraGen;
    /**
     * These two hold the backend's capability sets and stay null until a verify response has
     * carried backend info.
     */
    public Capability beSrsCapability;
    public Capability beSrcCapability;
    /**
     * An encoded session token to use instead of the context's own; null keeps the context's.
     */
    public String token;

    @Override
    public String toString() {
        return "AuthInfo{" +
                "authType=" + authType +
                ", uuid='" + uuid + '\'' +
                ", capability=" + capability +
                ", beSrsCapability=" + beSrsCapability +
                ", beSrcCapability=" + beSrcCapability +
                ", autoRegDevice=" + autoRegDevice +
                ", autoRegToken=" + autoRegToken +
                ", teamId=" + teamId +
                ", teamCode='" + teamCode + '\'' +
                ", address='" + address + '\'' +
                ", addressRelay='" + addressRelay + '\'' +
                ", addressPremium='" + addressPremium + '\'' +
                ", addressRfe='" + addressRfe + '\'' +
                ", isEnterprise=" + enterprise +
                ", infraGen=" + infraGen +
                '}';
    }

    private AuthInfo() {
    }

    /**
     * Shallow copy: the Capability references are shared with the source, so a change to one of
     * those objects after build also shows in the built info.
     */
    private AuthInfo(AuthInfo clone) {
        this.authType = clone.authType;
        this.uuid = clone.uuid;
        this.capability = clone.capability;
        this.autoRegDevice = clone.autoRegDevice;
        this.autoRegToken = clone.autoRegToken;
        this.teamId = clone.teamId;
        this.teamCode = clone.teamCode;
        this.address = clone.address;
        this.addressRelay = clone.addressRelay;
        this.addressPremium = clone.addressPremium;
        this.addressRfe = clone.addressRfe;
        this.enterprise = clone.enterprise;
        this.infraGen = clone.infraGen;
        this.beSrsCapability = clone.beSrsCapability;
        this.beSrcCapability = clone.beSrcCapability;
    }

    public static class AuthInfoBuilder {
        /**
         * One working instance is reused across build() calls; each build returns an independent
         * copy, so later setter calls don't alter infos already built.
         */
        private final AuthInfo info = new AuthInfo();

        public AuthInfo build() {
            return new AuthInfo(info);
        }

        public AuthInfoBuilder setAddress(final String address) {
            info.address = address;
            return this;
        }

        public AuthInfoBuilder setAddressPremium(final String addressPremium) {
            info.addressPremium = addressPremium;
            return this;
        }

        public AuthInfoBuilder setAddressRelay(final String addressRelay) {
            info.addressRelay = addressRelay;
            return this;
        }

        public AuthInfoBuilder setAddressRfe(final String addressRfe) {
            info.addressRfe = addressRfe;
            return this;
        }

        public AuthInfoBuilder setAutoRegDevice(boolean autoRegDevice) {
            info.autoRegDevice = autoRegDevice;
            return this;
        }

        public AuthInfoBuilder setAutoRegToken(final boolean autoRegToken) {
            info.autoRegToken = autoRegToken;
            return this;
        }

        public AuthInfoBuilder setBeSrcCapability(Capability beSrcCapability) {
            info.beSrcCapability = beSrcCapability;
            return this;
        }

        public AuthInfoBuilder setBeSrsCapability(Capability beSrsCapability) {
            info.beSrsCapability = beSrsCapability;
            return this;
        }

        public AuthInfoBuilder setCapability(final Capability capability) {
            info.capability = capability;
            return this;
        }

        public AuthInfoBuilder setEnterprise(final boolean enterprise) {
            info.enterprise = enterprise;
            return this;
        }

        public AuthInfoBuilder setInfraGen(final int gen) {
            info.infraGen = gen;
            return this;
        }

        public AuthInfoBuilder setTeamCode(final String teamCode) {
            info.teamCode = teamCode;
            return this;
        }

        public AuthInfoBuilder setTeamId(final int teamId) {
            info.teamId = teamId;
            return this;
        }

        public AuthInfoBuilder setAuthType(final PortalClient.PortalAuthType authType) {
            info.authType = authType;
            return this;
        }

        public AuthInfoBuilder setUuid(final String uuid) {
            info.uuid = uuid;
            return this;
        }
    }
}
