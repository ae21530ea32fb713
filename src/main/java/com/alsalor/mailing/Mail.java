/*
 * Turns the JSON body of a send request into a Mail. Scalar keys are copied as they are. The "to",
 * "cc" and "bcc" arrays become lists of strings, and the "attachment" and "inlineAttachment"
 * arrays become MailAttach objects. A missing key stays null rather than becoming an empty list,
 * so readers must check for null. Only settingName can be changed after parsing.
 */
package com.alsalor.mailing;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A mail as the body of a "send" message gives it.
 */
public class Mail {
    private String settingName;
    private String from;
    private List<String> to;
    private List<String> cc;
    private List<String> bcc;
    private String subject;
    private String text;
    private String html;
    private List<MailAttach> attachment;
    private List<MailAttach> inlineAttachment;
    /**
     * Kept boxed so that an absent key (null) stays distinct from an explicit false.
     */
    private Boolean fixedHeaders;

    public Mail(JsonObject json) {
        settingName = json.getString("settingName");
        from = json.getString("from");
        to = addresses(json.getJsonArray("to"));
        cc = addresses(json.getJsonArray("cc"));
        bcc = addresses(json.getJsonArray("bcc"));
        subject = json.getString("subject");
        text = json.getString("text");
        html = json.getString("html");
        attachment = attachs(json.getJsonArray("attachment"));
        inlineAttachment = attachs(json.getJsonArray("inlineAttachment"));
        fixedHeaders = json.getBoolean("fixedHeaders");
    }

    private static List<String> addresses(JsonArray array) {
        // Each element is cast to String, so a non-string address such as a number throws
        // ClassCastException out of the constructor.
        return array == null ? null : array.stream().map(String.class::cast).collect(Collectors.toList());
    }

    private static List<MailAttach> attachs(JsonArray array) {
        // Each element must be a JSON object, because MailAttach reads its keys from it; a string
        // element fails the cast.
        return array == null ? null
                : array.stream().map(a -> new MailAttach((JsonObject) a)).collect(Collectors.toList());
    }

    public String getSettingName() {
        return settingName;
    }

    /**
     * settingName is the only field with a setter.
     */
    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getFrom() {
        return from;
    }

    public List<String> getTo() {
        return to;
    }

    public List<String> getCc() {
        return cc;
    }

    public List<String> getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public String getHtml() {
        return html;
    }

    public List<MailAttach> getAttachment() {
        return attachment;
    }

    public List<MailAttach> getInlineAttachment() {
        return inlineAttachment;
    }

    public Boolean getFixedHeaders() {
        return fixedHeaders;
    }
}
