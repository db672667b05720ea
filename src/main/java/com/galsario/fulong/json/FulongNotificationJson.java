package com.galsario.fulong.json;

import com.galsario.fulong.xml.FulongSystemcrisisXML;
import com.google.gson.annotations.SerializedName;

/**
 * A notice to show the user: from a sign-in answer (JSON) or the be-status document (XML Info).
 */
public class FulongNotificationJson {
    @SerializedName("id")
    private int id;
    @SerializedName("kind")
    private String kind;
    @SerializedName("severity")
    private Integer severity;
    @SerializedName("until")
    private String until;
    @SerializedName("text")
    private String text;
    @SerializedName("link")
    private String link;

    public int getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public Integer getSeverity() {
        return severity;
    }

    public String getUntil() {
        return until;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public FulongNotificationJson() {
    }

    /** The be-status notice; an id or severity that is no number reads as 0 / null. */
    public FulongNotificationJson(FulongSystemcrisisXML.Info info) {
        Integer number = toInt(info.getId());
        id = number == null ? 0 : number;
        kind = info.getKind();
        severity = toInt(info.getSeverity());
        until = info.getUntil();
        text = info.getText();
        link = info.getLink();
    }

    private static Integer toInt(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
