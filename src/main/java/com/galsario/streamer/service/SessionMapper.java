/*
 * Converts session snapshots into log records and builds combined ids by concatenation.
 */
package com.galsario.streamer.service;

public class SessionMapper {

    /**
     * Plain concatenation with no separator, so a null part becomes "null", and ("AB","1") and
     * ("A","B1") both give "AB1".
     */
    public static String joinIds(String spid, String sessionId) {
        return spid + sessionId;
    }

    /**
     * Null in, null out. The record's logId comes from sessionId, not from the logId field; token
     * becomes the item, sessionTag the relay master key and sessionKey the SRS relay key.
     */
    public static SessionLogInfo toRecordInfo(SessionInfo session) {
        if (session == null) return null;
        SessionLogInfo recordSession = new SessionLogInfo.SessionLogInfoBuilder()
                .setLogId(session.sessionId)
                .setCategory(session.category)
                .setConnType(session.connectionType)
                .setUuid(session.peerUuid)
                .setItem(session.token)
                .setRelayRecordId(session.recordId)
                .setRelayMasterKey(session.sessionTag)
                .setSrsRelayKey(session.sessionKey)
                .setRecorded(session.recorded)
                .setName(session.peerName)
                .setAccount(session.peerAccount)
                .build();

        return recordSession;
    }
}
