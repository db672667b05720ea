/*
 * Stand-in for the vendor's update server as the Fulong API fronts it (GET
 * <server>/api/fulong/v3/check_update): the app and add-on builds offered per product code, their
 * APKs served by FileDownloads. Part of the loopback CloudServer.
 */
package com.galsario.stubs.cloud;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the build offered for each product code ("android-addon:zebra", the app's code ...): its
 * package, version and APK, which goes on the download host under "<code>-<version>.apk" with its
 * SHA-256 and SHA-1 worked out here. Keeps every check (its query: code, dev_uuid, version and
 * extra_param). A code with no build answers 40404.
 */
public final class UpdateOffers {

    private final CloudServer cloud;
    private final FileDownloads downloads;
    private final Map<String, Map<String, Object>> offers = new LinkedHashMap<>();
    private final List<Map<String, String>> checks = new ArrayList<>();

    UpdateOffers(CloudServer cloud, FulongApi api, FileDownloads downloads) {
        this.cloud = cloud;
        this.downloads = downloads;
        cloud.route("GET", FulongApi.PATH + "check_update", call -> api.authorised(call, () -> check(call.query)));
    }

    /** Offers the APK as the build of the code; a later offer for the code replaces it. */
    public synchronized void offer(String code, String packageName, String version, byte[] apk) {
        String file = (code + "-" + version + ".apk").replaceAll("[^A-Za-z0-9._-]", "_");
        downloads.put(file, apk);
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("package_name", packageName);
        build.put("version", version);
        build.put("url", cloud.url() + FileDownloads.PATH + file);
        build.put("sha256", hex("SHA-256", apk));
        build.put("sha1", hex("SHA-1", apk));
        offers.put(code, build);
    }

    /** Takes the code's build off the server. */
    public synchronized void withdraw(String code) {
        offers.remove(code);
    }

    /** The query of each check received, oldest first. */
    public synchronized List<Map<String, String>> checks() {
        return new ArrayList<>(checks);
    }

    private synchronized CloudServer.Reply check(Map<String, String> query) {
        checks.add(query);
        Map<String, Object> build = offers.get(query.get("code"));
        return build == null
                ? CloudServer.Reply.json(200, CloudServer.envelope(FulongApi.NOT_FOUND, null, "no update for " + query.get("code")))
                : CloudServer.Reply.json(200, CloudServer.envelope(FulongApi.OK, build));
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
