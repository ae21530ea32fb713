/*
 * Receives event-bus messages on the "mailing" address and, by their "action" header, either
 * stores a named SMTP setting for the caller's secret or sends a mail. Settings live in the shared
 * cloudSetting JSON, under the client entry whose secret matches the header. Sending looks a
 * setting up there, builds a MailClient on first use and caches it in the static data map. The
 * setting action evicts a cached client on UPDATE, so the next send rebuilds it from the newly
 * stored setting.
 */
package com.alsalor.mailing;

import ar.gob.misiones.msbase.BaseVerticle;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mail.MailAttachment;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;
import io.vertx.ext.mail.impl.MailAttachmentImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MailingVerticle extends BaseVerticle implements Handler<Message<JsonObject>> {

    // Keyed by "default" or "<secret>.<setting name>"
    public static Map<String, MailingData> data = new HashMap<>();

    @Override
    public void start() {
        // Configuration handed to init together with the file name: one client entry and a setting
        // named "default", which send uses when a mail names no setting.
        JsonObject defaultSetting = new JsonObject()
                .put("clients",
                        new JsonArray().add(new JsonObject().put("secret", "test").put("client_id", "test")))
                .put("default",
                        new JsonObject().put("hostname", "smtp.mail.example").put("port", 587)
                                .put("username", "info@mail.example").put("name", "default")
                                .put("password", "CHANGE_ME")
                                .put("ssl", false)
                                .put("authMethods", "PLAIN"));
        super.init("mailing.json", defaultSetting);
        // Every message sent to the "mailing" address is passed to handle on this verticle.
        vertx.eventBus().consumer("mailing", this);
    }

    @Override
    public void handle(Message<JsonObject> e) {
        // Messages that fail valid get no reply here, and an action other than setting or send is
        // dropped without a reply.
        if (valid(e)) {
            switch (e.headers().get("action")) {
            case "setting":
                // The setting future is raw, so the failure cause is cast back to Throwable before
                // replyEx.
                setting(e).onSuccess(v -> e.reply(v)).onFailure(t -> replyEx(e, (Throwable) t));
                break;
            case "send":
                send(e);
                break;
            default:
                break;
            }
        }
    }

    public Future setting(Message<JsonObject> e) {
        Promise p = Promise.promise();
        MailingSetting ms = e.body().mapTo(MailingSetting.class);

        // The cache key is "<secret>.<name>". An UPDATE closes and drops the cached client, then
        // runs again, so the stored setting is replaced and the next send builds a fresh client.
        // Without UPDATE a cached setting is left as it is and the request fails.
        if (data.containsKey(e.headers().get("secret") + "." + ms.getName())) {
            if (ms.getAction() != null && ms.getAction().equals("UPDATE")) {
                data.get(e.headers().get("secret") + "." + ms.getName()).getClient().close();
                data.remove(e.headers().get("secret") + "." + ms.getName());
                // The recursive call finds the key gone and takes the storing branch, and its
                // outcome completes this promise; e.g. for secret a and name b, the client under
                // a.b is closed and removed, then the second call stores the new setting.
                setting(e).onComplete(p);
            } else {
                p.fail("La configuración está en uso, se requiere action UPDATE para el nombre:" + ms.getName());
            }
        } else {
            // Only the entry whose secret matches the header is changed. The setting with the same
            // name is swapped for the message body (a new name is added first), and the whole
            // configuration is written out.
            cloudSetting.getJsonArray("clients").forEach(cc -> {
                JsonObject c = (JsonObject) cc;
                if (c.getString("secret").equals(e.headers().get("secret"))) {
                    // Only a copy loses the password, so the body that gets stored still carries
                    // it.
                    JsonObject logged = e.body().copy();
                    logged.remove("password");
                    loggerInfo(e, logged.encodePrettily());
                    if (c.getJsonArray("settings") == null) {
                        c.put("settings", new JsonArray());
                    }
                    // Names are compared by calling equals on each stored setting's name, so every
                    // stored setting is expected to have one.
                    if (c.getJsonArray("settings").stream()
                            .noneMatch(s -> ((JsonObject) s).getString("name").equals(ms.getName()))) {
                        c.getJsonArray("settings").add(e.body());
                    }
                    // Iterates a copy because the loop removes from and adds to the live array.
                    c.getJsonArray("settings").copy().forEach(s -> {
                        if (((JsonObject) s).getString("name").equals(ms.getName())) {
                            c.getJsonArray("settings").remove(s);
                            c.getJsonArray("settings").add(e.body());
                            // The promise settles only when this write finishes, so the caller's
                            // reply reflects whether the file was saved.
                            fc.write(cloudSetting.encodePrettily().getBytes(),
                                    "setting.json")
                                    .onSuccess(v -> p.complete())
                                    .onFailure(err -> p.fail(err));
                        }
                    });

                }
            });
        }
        return p.future();
    }

    /**
     * The "default" setting is cached under one key shared by all secrets, while a named setting
     * is cached per secret; the reply is the mail result as JSON or the failure.
     */
    public void send(Message<JsonObject> e) {
        Mail mail = new Mail(e.body());
        // A null or empty setting name means "default".
        if (mail.getSettingName() == null || mail.getSettingName().isEmpty()) {
            mail.setSettingName("default");
        }
        MailingData mailingData = null;
        if (mail.getSettingName().equals("default")) {
            if (data.containsKey("default")) {
                mailingData = data.get("default");
            } else {
                // The first send with the default setting builds its MailConfig and MailClient
                // from cloudSetting and caches them, so later sends reuse the same client.
                MailConfig config = new MailConfig(cloudSetting.getJsonObject("default"));
                MailClient mailClient = MailClient.create(vertx, config);
                mailingData = new MailingData(
                        cloudSetting.getJsonObject("default").mapTo(MailingSetting.class),
                        config,
                        mailClient);
                data.put("default", mailingData);
            }
        } else {
            if (!data.containsKey(e.headers().get("secret") + "." + mail.getSettingName())) {
                // A named setting is looked up among the settings of the client found by the
                // secret header, with an empty array when it has none, so an unknown name ends in
                // the error reply below.
                JsonArray settings = clients.get(e.headers().get("secret"))
                        .getJsonArray("settings", new JsonArray());
                JsonObject st = null;
                // Linear search; the first setting whose name matches wins.
                for (int i = 0; i < settings.size(); i++) {
                    if (settings.getJsonObject(i).getString("name").equals(mail.getSettingName())) {
                        st = settings.getJsonObject(i);
                        break;
                    }
                }
                // Without a matching setting the method replies with an error and returns before
                // any client is made or cached.
                if (st == null) {
                    replyEx(e, "No existe ninguna configuración para el nombre:" + mail.getSettingName());
                    return;
                } else {
                    MailConfig config = new MailConfig(st);
                    MailClient mailClient = MailClient.create(vertx, config);
                    mailingData = new MailingData(
                            st.mapTo(MailingSetting.class),
                            config,
                            mailClient);
                    data.put(e.headers().get("secret") + "." + mail.getSettingName(), mailingData);
                }
            } else {
                mailingData = data.get(e.headers().get("secret") + "." + mail.getSettingName());
            }
        }
        MailMessage message = toMessage(mail, mailingData);
        // The send is asynchronous; on success the same MailResult JSON is logged and sent back as
        // the reply.
        mailingData.getClient().sendMail(message, result -> {
            if (result.succeeded()) {
                loggerInfo(e, "Enviado: " + result.result().toJson().encode());
                e.reply(result.result().toJson());
            } else {
                replyEx(e, result.cause());
            }
        });
    }

    private MailAttachmentImpl toAttach(MailAttach attach) {
        return new MailAttachmentImpl(attach.toJson());
    }

    /**
     * Null or empty input yields null rather than an empty list, so the message carries no
     * attachment list; the LinkedList keeps the input order.
     */
    private List<MailAttachment> toAttach(List<MailAttach> attach) {
        if (attach == null || attach.isEmpty()) {
            return null;
        } else {
            return attach.stream().map(at -> toAttach(at)).collect(Collectors.toCollection(LinkedList::new));
        }
    }

    private MailMessage toMessage(Mail mail, MailingData mailingData) {
        MailMessage message = new MailMessage();
        // Without an explicit sender, the setting's username is used as the from address.
        message.setFrom(mail.getFrom() != null ? mail.getFrom()
                : mailingData.getSetting().getUsername());
        message.setTo(mail.getTo());
        message.setSubject(mail.getSubject());
        message.setCc(mail.getCc());
        message.setBcc(mail.getBcc());
        message.setText(mail.getText());
        message.setHtml(mail.getHtml());
        message.setAttachment(toAttach(mail.getAttachment()));
        message.setInlineAttachment(toAttach(mail.getInlineAttachment()));
        // Fixed headers are set only when the mail supplies them.
        if (mail.getFixedHeaders() != null) {
            message.setFixedHeaders(mail.getFixedHeaders());
        }
        return message;
    }

}
