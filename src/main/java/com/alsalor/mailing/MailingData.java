/*
 * Holds the three objects that belong to one mail setting: the parsed setting, the Vert.x
 * MailConfig built from it, and the MailClient created from that config. A sender can then reuse
 * the client and read the setting's username from one cached value.
 */
package com.alsalor.mailing;

import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;

public class MailingData {
    private MailingSetting setting;
    private MailConfig conf;
    private MailClient client;

    public MailingData() {
        
    }
    
    public MailingData(MailingSetting setting, MailConfig conf, MailClient client) {
        this.setting = setting;
        this.conf = conf;
        this.client = client;
    }

    public MailingSetting getSetting() {
        return setting;
    }

    public void setSetting(MailingSetting setting) {
        this.setting = setting;
    }

    public MailConfig getConf() {
        return conf;
    }

    public void setConf(MailConfig conf) {
        this.conf = conf;
    }

    public MailClient getClient() {
        return client;
    }

    public void setClient(MailClient client) {
        this.client = client;
    }
    
    
}
