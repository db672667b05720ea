/*
 * Holds one account's connection settings as public mutable fields: username, account code,
 * several server addresses, region, an infrastructure number, two flags and the account and auth
 * kinds. Both constructors are protected, so callers build instances through the nested builder.
 * The builder edits a private copy and returns a fresh copy from each build. Two completeness
 * checks look at different fields: isIncomplete looks at type, username and address, while
 * hasRequiredFields looks at address, username and account code. Equality treats null and empty as
 * the same value in every string field.
 */
package com.galsario.streamer.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountInfo {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null value.
     */
    private static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public enum AccountType {
        CLOUD,
        ENTERPRISE,
    }

    public enum AuthType {
        SOS,
        CSRS,
        RMM,
    }

    /**
     * Both flags start false and are copied by the copy constructor, so a builder started from an
     * existing account keeps them.
     */
    public boolean ignoreCert = false;
    public boolean addressReadonly = false;

    /**
     * Default kinds for a fresh or null-sourced object; TeamAccountInfo overrides authType in
     * every constructor.
     */
    public AccountType type = AccountType.CLOUD;
    public AuthType authType = AuthType.SOS;
    public String username;
    public String accountCode;
    public String address;
    public String addressRelay;
    public String addressRfe;
    public String addressLog;
    public String addressPremium;
    public String region;
    /**
     * Boxed so that "not set" stays null and prints as null in toString.
     */
    public Integer infraGen;

    /**
     * Exact, case-sensitive match against one fixed username; a null argument gives false because
     * equals is called on the literal.
     */
    public static boolean isZeroAccount(String username) {
        return "zero@vendor.example".equals(username);
    }

    /**
     * Unlike hasRequiredFields, this also fails on a null type and ignores accountCode, so an
     * account can pass one check and fail the other.
     */
    public boolean isIncomplete() {
        return type == null || TextUtils.isEmpty(username) || TextUtils.isEmpty(address);
    }

    public boolean isEnterprise() {
        return AccountType.ENTERPRISE == type;
    }

    /**
     * Address, username and account code must all be non-empty; type is not checked here.
     */
    public boolean hasRequiredFields() {
        if (TextUtils.isEmpty(address)) return false;
        if (TextUtils.isEmpty(username)) return false;
        return !TextUtils.isEmpty(accountCode);
    }

    /**
     * The instanceof test rejects null and admits subclasses, and only fields declared in this
     * class are compared. For example, username null against username "" falls through
     * objectsEqual to the isEmpty branch and counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountInfo)) return false;
        AccountInfo account = (AccountInfo) o;
        if (this.authType != account.authType) return false;

        if (this.type != account.type) return false;
        if (this.ignoreCert != account.ignoreCert) return false;
        if (this.addressReadonly != account.addressReadonly) return false;
        // A null string and an empty string count as equal
        if (!(objectsEqual(this.username, account.username)
                || (TextUtils.isEmpty(this.username) && TextUtils.isEmpty(account.username))))
            return false;
        if (!(objectsEqual(this.accountCode, account.accountCode)
                || (TextUtils.isEmpty(this.accountCode) && TextUtils.isEmpty(account.accountCode))))
            return false;
        if (!(objectsEqual(this.address, account.address)
                || (TextUtils.isEmpty(this.address) && TextUtils.isEmpty(account.address))))
            return false;
        if (!(objectsEqual(this.addressRelay, account.addressRelay)
                || (TextUtils.isEmpty(this.addressRelay) && TextUtils.isEmpty(account.addressRelay))))
            return false;
        if (!(objectsEqual(this.addressRfe, account.addressRfe)
                || (TextUtils.isEmpty(this.addressRfe) && TextUtils.isEmpty(account.addressRfe))))
            return false;
        if (!(objectsEqual(this.addressLog, account.addressLog)
                || (TextUtils.isEmpty(this.addressLog) && TextUtils.isEmpty(account.addressLog))))
            return false;
        if (!(objectsEqual(this.addressPremium, account.addressPremium)
                || (TextUtils.isEmpty(this.addressPremium) && TextUtils.isEmpty(account.addressPremium))))
            return false;
        if (!(objectsEqual(this.region, account.region)
                || (TextUtils.isEmpty(this.region) && TextUtils.isEmpty(account.region))))
            return false;
        return this.infraGen == account.infraGen;
    }

    /**
     * Changes this instance in place and returns it for chaining; the builder's setIgnoreCert goes
     * through here so that each change is traced in the log.
     */
    public AccountInfo setIgnoreCert(boolean ignoreCert) {
        logger.trace("set:{}", ignoreCert);
        this.ignoreCert = ignoreCert;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                username,
                accountCode,
                address,
                addressRelay,
                addressRfe,
                addressPremium,
                region,
                infraGen,
                ignoreCert,
                type,
                authType,
                addressReadonly
        );
    }

    @NonNull
    @Override
    public String toString() {
        // The hex form of hashCode tags the printed text, so two objects with the same hashed
        // fields print the same tag.
        String hex = Integer.toHexString(hashCode());
        // Produces text such as "<@1f2e username:<u> address:<a> ... authType:SOS
        // addressReadonly:false>"; unset fields print as null.
        return "<@"
                + hex
                + " username:<" + username + ">"
                + " address:<" + address + ">"
                + " addressRelay:<" + addressRelay + ">"
                + " addressRfe:<" + addressRfe + ">"
                + " addressLog:<" + addressLog + ">"
                + " addressPremium:<" + addressPremium + ">"
                + " ignoreCert:<" + ignoreCert + ">"
                + " region:<" + region + ">"
                + " infraGen:<" + infraGen + ">"
                + " type:" + type
                + " authType:" + authType
                + " addressReadonly:" + addressReadonly
                + ">";
    }

    /**
     * Leaves the field defaults: CLOUD, SOS, both flags false, everything else null.
     */
    protected AccountInfo() {

    }

    protected AccountInfo(AccountInfo info) {
        // A null source yields the same defaults as the no-argument constructor instead of
        // throwing.
        if (info == null) return;
        this.username = info.username;
        this.accountCode = info.accountCode;
        this.address = info.address;
        this.addressRelay = info.addressRelay;
        this.addressRfe = info.addressRfe;
        this.addressLog = info.addressLog;
        this.addressPremium = info.addressPremium;
        this.ignoreCert = info.ignoreCert;
        this.region = info.region;
        this.infraGen = info.infraGen;
        this.type = info.type;
        this.authType = info.authType;
        this.addressReadonly = info.addressReadonly;
    }

    /**
     * Setters change a private AccountInfo and return the builder, so calls can be chained before
     * build.
     */
    public static class AccountInfoBuilder {
        private final AccountInfo info;

        /**
         * Works on a copy, so later setter calls never change the caller's object.
         */
        public AccountInfoBuilder(AccountInfo info) {
            this.info = new AccountInfo(info);
        }

        public AccountInfoBuilder() {
            this.info = new AccountInfo();
        }

        /**
         * Returns a new copy each time, so setter calls after build do not alter objects already
         * built, and the builder can be reused.
         */
        public AccountInfo build() {
            return new AccountInfo(info);
        }

        public AccountInfoBuilder setAddress(String address) {
            info.address = address;
            return this;
        }

        public AccountInfoBuilder setAddressLog(String addressLog) {
            info.addressLog = addressLog;
            return this;
        }

        public AccountInfoBuilder setAddressPremium(String addressPremium) {
            info.addressPremium = addressPremium;
            return this;
        }

        public AccountInfoBuilder setAddressReadonly(boolean addressReadonly) {
            info.addressReadonly = addressReadonly;
            return this;
        }

        public AccountInfoBuilder setAddressRelay(String addressRelay) {
            info.addressRelay = addressRelay;
            return this;
        }

        public AccountInfoBuilder setAddressRfe(String addressRfe) {
            info.addressRfe = addressRfe;
            return this;
        }

        public AccountInfoBuilder setAuthType(AuthType authType) {
            info.authType = authType;
            return this;
        }

        public AccountInfoBuilder setIgnoreCert(boolean ignoreCert) {
            info.setIgnoreCert(ignoreCert);
            return this;
        }

        public AccountInfoBuilder setInfraGen(Integer infraGen) {
            info.infraGen = infraGen;
            return this;
        }

        public AccountInfoBuilder setAccountCode(String accountCode) {
            info.accountCode = accountCode;
            return this;
        }

        public AccountInfoBuilder setRegion(String region) {
            info.region = region;
            return this;
        }

        public AccountInfoBuilder setType(AccountType type) {
            info.type = type;
            return this;
        }

        public AccountInfoBuilder setUsername(String username) {
            info.username = username;
            return this;
        }
    }
}
