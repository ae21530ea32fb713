package com.alsalor.mailing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A named SMTP setting as stored in setting.json. The same JSON also holds the MailConfig keys
 * (hostname, port, password, ...), which MailConfig reads itself, so they are passed over here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailingSetting {
    private String name;
    // "UPDATE" replaces a setting whose client is already cached
    private String action;
    // Sender of the mails that give no "from"
    private String username;

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public String getUsername() {
        return username;
    }
}
