package com.alsalor.mailing;

import io.vertx.core.json.JsonObject;

/**
 * An attachment of a Mail. "data" is the content in base64url, as Vert.x JSON keeps binaries.
 */
public class MailAttach {
    private String data;
    private String name;
    private String contentType;
    private String disposition;
    private String description;
    private String contentId;
    private JsonObject headers;

    public MailAttach(JsonObject json) {
        data = json.getString("data");
        name = json.getString("name");
        contentType = json.getString("contentType");
        disposition = json.getString("disposition");
        description = json.getString("description");
        contentId = json.getString("contentId");
        headers = json.getJsonObject("headers");
    }

    /**
     * The JSON that MailAttachmentImpl reads.
     */
    public JsonObject toJson() {
        return new JsonObject().put("data", data).put("name", name).put("contentType", contentType)
                .put("disposition", disposition).put("description", description).put("contentId", contentId)
                .put("headers", headers);
    }
}
