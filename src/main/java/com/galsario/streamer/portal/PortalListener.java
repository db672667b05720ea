/*
 * Receives login results and notification lists, plus a separate single notification, from a
 * portal client.
 */
package com.galsario.streamer.portal;

import com.galsario.fulong.json.FulongNotificationJson;

import java.util.List;

public interface PortalListener {
    void onResult(AuthResult result);
    void onNotifications(List<FulongNotificationJson> notificationList, FulongNotificationJson onceNotification);

}
