/*
 * Exposes an AIDL binder through which another app can drive remote management of the streamer:
 * setting an RMM code or password, reading the device token, storing a gateway address and
 * options, and starting a deployment with a code. A caller first calls verifyCaller with a Base64
 * signature. On success its calling UID joins a shared synchronized set and a global inited flag
 * is raised. Every other AIDL method checks both and returns false or null otherwise.
 * deployGateway stores the address and certificate option that deployWithCode later reads, so it
 * is meant to run before a deployment.
 */
package com.galsario.streamer.rmm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.portal.DeployClient;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.StreamerSettings;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RmmBinder extends AidlInterface.Stub {
    /**
     * Base64 public key passed to SignatureVerifier in verifyCaller, together with the caller's
     * package name and signing certificate.
     */
    private final static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwkvjIl6BA6DNISab7vFMJNvioUNNF9nJgb3GqfTMF9i/krgQK0F/rVHIn0iAm0LA0QWzdIce0NNbeMegw1eumArEHCrsdkho+0rOamQezJaES5TLvJfPlqm+B6izUKovUvHwiAkrT8Byhc1lh2uWBIPKcIdJYMzSlgaMzZtlFKinhylYeh5PybUS2dlOo8Qruh26eeCjneNvzxwWkQtcVvimgIrIcUGqzPRq4gklnG7YKishImZ0Rogz830pQ+aJkG/Ox56edB1ErGTdTnYx5qQgMxl3G1T5ay8+yyifihSRgS69DjsqoYh7xtkpjRAs0GCqyMZb3dcliY9tfS28gwIDAQAB";
    public static final String BIND_ACTION = "com.galsario.streamer.rmm.BIND2";

    private final PackageManager packageManager;
    private final ServiceContext host;
    private final StreamerService streamer;
    private final Context context;
    private final Logger log = LoggerFactory.getLogger("ST-SRS");
    /**
     * Set once any caller verifies and not cleared in this class; each guarded method checks it
     * alongside verifiedUids.
     */
    private boolean inited = false;
    /**
     * UIDs that passed verifyCaller; synchronized because binder calls can arrive on several
     * threads at once.
     */
    private final Set<Integer> verifiedUids = Collections.synchronizedSet(new HashSet<>());
    /**
     * Filled by deployGateway and copied into the RMM account by deployWithCode; stays empty until
     * deployGateway is called.
     */
    private String gatewayAddr = "";
    private String callerPackage;
    private Signature[] callerSignatures;
    /**
     * True only when the gateway option JSON sets VERIFY_CERT to false; keeps its previous value
     * when the option is empty or unparsable.
     */
    private boolean skipCertVerify;

    public RmmBinder(Context ctx, StreamerService streamer, ServiceContext host) {
        log.trace("");
        this.context = ctx;
        this.streamer = streamer;
        this.host = host;
        this.packageManager = ctx.getPackageManager();
    }

    @Override
    public boolean setRmmCode(String rmmCode) {
        log.trace("rmmCode:<{}>", rmmCode);
        // Both the global flag and this caller's own UID must be verified.
        if (!inited || !verifiedUids.contains(Binder.getCallingUid())) {
            log.warn("Not inited");
            return false;
        }
        log.debug("RMM2 binder set RMM code:<{}> with security", rmmCode);
        // Only the code is passed on; the other three setRmmMode arguments are null.
        streamer.setRmmMode(rmmCode, null, null, null);
        return true;
    }

    @Override
    public boolean deployGateway(String gatewayAddr, String gatewayOption) throws RemoteException {
        log.trace("deployGateway:<{}> option:{}", gatewayAddr, gatewayOption);
        if (!inited || !verifiedUids.contains(Binder.getCallingUid())) {
            log.warn("Not inited");
            return false;
        }
        // The address is kept even if parsing the option below fails.
        this.gatewayAddr = gatewayAddr;
        if (!TextUtils.isEmpty(gatewayOption)) {
            try {
                JSONObject opts = new JSONObject(gatewayOption);
                // optBoolean defaults to true, so a missing key keeps verification on;
                // {"VERIFY_CERT":false} makes skipCertVerify true.
                skipCertVerify = !opts.optBoolean("VERIFY_CERT", true);
            } catch (JSONException e) {
                log.warn("Failed to parse gateway option\n", e);
            }
        }

        return true;
    }

    @Override
    public boolean verifyCaller(String password) throws RemoteException {
        log.trace("key:<{}>", password);
        try {
            // A malformed key or signature string throws here and reaches the client as a
            // RemoteException through the catch below.
            byte[] encodedPublicKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            byte[] sign = Base64.decode(password, Base64.DEFAULT);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            synchronized (this) {
                // Runs under the same lock that onTransact uses for its package lookup.
                String callerPackage = packageManager.getNameForUid(Binder.getCallingUid());
                // An unknown package makes getPackageInfo throw NameNotFoundException, which the
                // outer catch converts.
                Signature[] callerSignatures = packageManager.getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES).signatures;
                log.debug("Caller package <{}>", callerPackage);
                if (callerSignatures != null) {
                    for (Signature signature : callerSignatures) {
                        // The parsed certificate is used only to log its subject name.
                        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                        if (cert instanceof X509Certificate) {
                            log.debug("Caller signature <{}>"
                                    , ((X509Certificate) cert).getSubjectX500Principal().getName());
                        }
                        // Each of the caller's signing certificates is tried in turn; the first
                        // one that the supplied signature verifies against marks the caller
                        // verified and stops the loop.
                        SignatureVerifier verifier = new SignatureVerifier.VerifierBuilder()
                                .withPkgName(callerPackage)
                                .withPkgCert(signature.toByteArray())
                                .withPublicKey(encodedPublicKey)
                                .build();
                        if (verifier.verify(sign)) {
                            inited = true;
                            verifiedUids.add(Binder.getCallingUid());
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, verification errors included, reaches the client as a RemoteException
            // carrying only the message.
            throw new RemoteException(e.getMessage());
        }
        // The result comes from the set, so a UID verified by an earlier call still returns true
        // even if this signature fails.
        boolean verified = verifiedUids.contains(Binder.getCallingUid());
        log.debug("Caller init {}", verified ? "SUCCESS" : "FAILED");

        return verified;
    }

    @Override
    public String getRmmCode() throws RemoteException {
        if (!inited || !verifiedUids.contains(Binder.getCallingUid())) {
            log.warn("Not inited");
            return null;
        }
        return streamer.getDeviceToken();
    }

    @Override
    public boolean setRmmPassword(String password, int timeout) throws RemoteException {
        log.trace("pwd.len:{} ttl:{}", TextUtils.isEmpty(password) ? 0 : password.length(), timeout);
        if (!inited || !verifiedUids.contains(Binder.getCallingUid())) {
            log.warn("Not inited");
            return false;
        }
        log.debug("RMM2 binder set RMM with TTL {}", timeout);
        // A non-positive timeout defaults to 120 and a larger one is capped at 86400, e.g. 0
        // becomes 120 and 100000 becomes 86400.
        if (timeout <= 0) {
            timeout = 120;
        }
        timeout = timeout > 86400 ? 86400 : timeout;
        streamer.setRmmPassword(password, timeout);
        return true;
    }

    @Override
    public boolean deployWithCode(String deployCode) throws RemoteException {
        log.trace("deployCode:<{}>", deployCode);
        if (!inited || !verifiedUids.contains(Binder.getCallingUid())) {
            log.warn("Not inited");
            return false;
        }

        // A null or empty code is rejected before any account or deploy work starts.
        if (TextUtils.isEmpty(deployCode)) {
            log.warn("Code <{}> invalid", deployCode);
            return false;
        }

        log.debug("RMM2 binder deploy <{}> on server:<{}> {}"
                , deployCode, gatewayAddr
                , skipCertVerify ? "without certificate verify" : ""
        );

        final DeployClient deployClient = host.getDeployClient();
        // The stored RMM account is loaded, and its address and certificate check are replaced by
        // the values from deployGateway before the AIDL deployment starts.
        AccountInfo accountInfo = host.getServiceSettings().loadAccount(StreamerSettings.ManagementMode.RMM);
        accountInfo.address = gatewayAddr;
        accountInfo.setIgnoreCert(skipCertVerify);
        deployClient.deployWithMethod(accountInfo, new DeployClient.CodeInfo.CodeInfoBuilder()
                .setCode(deployCode)
                .build()
                , true
                , DeployClient.DeployMethod.AIDL
        );
        return true;
    }

    @Override
    public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
        // Before each transaction reaches the generated stub's dispatch, the caller's package and
        // signatures are resolved again.
        synchronized (this) {
            callerPackage = packageManager.getNameForUid(Binder.getCallingUid());
            try {
                callerSignatures = packageManager.getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown caller package aborts the transaction before it is dispatched.
                throw new RemoteException(e.getMessage());
            }
        }
        return super.onTransact(code, data, reply, flags);
    }
}
