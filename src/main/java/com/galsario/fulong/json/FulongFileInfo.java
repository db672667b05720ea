package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;

/**
 * One file of a file-dispatch action: where to fetch it, its SHA-256 and where it goes.
 */
public class FulongFileInfo {
    @SerializedName("file_url")
    private String fileUrl;
    @SerializedName("dest_path")
    private String destPath;
    @SerializedName("checksum")
    private String checksum;
    @SerializedName("create_dir")
    private boolean createDir;
    @SerializedName("overwrite")
    private boolean overwrite;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getDestPath() {
        return destPath;
    }

    public String getChecksum() {
        return checksum;
    }

    public boolean isCreateDir() {
        return createDir;
    }

    public boolean isOverwrite() {
        return overwrite;
    }
}
