package com.galsario.streamer.device;

public class FileVerifier {
    public static int RESULT_PASS = 1;
    public static int RESULT_FAIL = -1;

    public static int STATUS_VALID = 1;
    public static int STATUS_SIGNED = 1;

    protected FileVerifier(){}

    public int checkPath(String path, boolean isNeedDir) {
        return -100;
    }

    public int verifySha256Signature(String filePath, String signature) {
        return verifySignature(filePath, signature, "SHA-256");
    }

    public int verifySignature(String filePath, String signature, String signatureType){
        return -100;
    }

    public int verifyPatch(String srcFilePath, String destFilePath){
        return -100;
    }
}
