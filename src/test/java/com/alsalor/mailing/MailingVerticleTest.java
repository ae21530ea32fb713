/*
 * Writes a setting.json into the test file cloud, deploys the verticle and sends requests carrying
 * "action" and "secret" headers. It then checks the replies, the messages the embedded SMTP server
 * received and the rewritten setting file. The static client cache and the files are reset before
 * each test, so one test's state cannot leak into the next. The helpers turn Vert.x futures into
 * blocking waits, and turn failures into their message text.
 */
package com.alsalor.mailing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.junit5.VertxExtension;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Drives MailingVerticle through the "mailing" address, as Main deploys it, against GreenMail.
 * Surefire runs in target/test-run, so mailing.json and filecloud/ here are the tests' own.
 */
@ExtendWith(VertxExtension.class)
class MailingVerticleTest {

    /**
     * Port 0 with dynamicPort picks a free port, which tests read back at run time; authentication
     * is off, so the "x" password is never checked.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /**
     * The folder is the secret "test-cloud" that clean() writes into mailing.json.
     */
    static final Path SETTING = Path.of("filecloud/test-cloud/setting.json");

    @BeforeEach
    void clean() throws Exception {
        // data is static, so clients cached by an earlier test would otherwise survive and make
        // assertSame checks meaningless.
        MailingVerticle.data.clear();
        Files.writeString(Path.of("mailing.json"), "{\"filecloud\":{\"secret\":\"test-cloud\"}}");
        // Removing the file makes a deployment without deploy() write the verticle's default
        // setting.
        Files.deleteIfExists(SETTING);
    }

    /**
     * login DISABLED matches the server's disabled authentication; username is the sender used for
     * mails that give no "from".
     */
    static JsonObject smtp(String name, String username, int port) {
        return new JsonObject().put("name", name).put("hostname", "127.0.0.1").put("port", port)
                .put("username", username).put("password", "x").put("login", "DISABLED");
    }

    /** Writes setting.json with client "s1" holding settings "a" and "b", and "s2" with none, then deploys. */
    void deploy(Vertx vertx) throws Exception {
        // Read on each deploy because the port is dynamic.
        int port = greenMail.getSmtp().getPort();
        JsonObject client = new JsonObject().put("secret", "s1").put("client_id", "c1").put("settings",
                new JsonArray().add(smtp("a", "a@mail.test", port)).add(smtp("b", "b@mail.test", port)));
        // s2 has no "settings" key at all, which a later test relies on.
        JsonObject bare = new JsonObject().put("secret", "s2").put("client_id", "c2");
        Files.createDirectories(SETTING.getParent());
        Files.writeString(SETTING, new JsonObject().put("clients", new JsonArray().add(client).add(bare))
                .put("default", smtp("default", "default@mail.test", port)).encode());
        // Deployment completes only after setting.json is loaded, so requests that follow see the
        // clients.
        await(vertx.deployVerticle(new MailingVerticle()));
    }

    static Future<JsonObject> request(Vertx vertx, String action, JsonObject body) {
        return request(vertx, "s1", action, body);
    }

    static Future<JsonObject> request(Vertx vertx, String secret, String action, JsonObject body) {
        DeliveryOptions options = new DeliveryOptions().addHeader("action", action).addHeader("secret", secret);
        // A failed reply fails this future, carrying the message the verticle gave to fail().
        return vertx.eventBus().<JsonObject>request("mailing", body, options).map(m -> m.body());
    }

    static <T> T await(Future<T> future) throws Exception {
        // The 20-second bound turns a hang into a failure; get() wraps any failure in
        // ExecutionException.
        return future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    static String failure(Future<?> future) {
        // Unwraps the ExecutionException so tests can compare the verticle's own failure text.
        return assertThrows(ExecutionException.class, () -> await(future)).getCause().getMessage();
    }

    static String lastFrom() throws Exception {
        MimeMessage[] received = greenMail.getReceivedMessages();
        // Needs at least one received message, otherwise the index -1 throws.
        return received[received.length - 1].getFrom()[0].toString();
    }

    @Test
    void firstStartWritesTheDefaultSetting(Vertx vertx) throws Exception {
        // No deploy(), and clean() deleted setting.json, so the verticle must write its default.
        await(vertx.deployVerticle(new MailingVerticle()));
        JsonObject setting = new JsonObject(Files.readString(SETTING));
        assertEquals("test", setting.getJsonArray("clients").getJsonObject(0).getString("secret"));
        assertEquals("smtp.mail.example", setting.getJsonObject("default").getString("hostname"));
    }

    @Test
    void sendWithoutSettingNameUsesDefault(Vertx vertx) throws Exception {
        deploy(vertx);
        // Attachment data is sent in base64url, as MailAttach expects.
        String data = Base64.getUrlEncoder().encodeToString("contenido adjunto".getBytes());
        JsonObject mail = new JsonObject().put("to", new JsonArray().add("to@mail.test"))
                .put("cc", new JsonArray().add("cc@mail.test")).put("bcc", new JsonArray().add("bcc@mail.test"))
                .put("subject", "Asunto").put("text", "Texto plano").put("html", "<b>Texto html</b>")
                .put("attachment", new JsonArray().add(new JsonObject().put("data", data).put("name", "adjunto.txt")
                        .put("contentType", "text/plain")))
                .put("inlineAttachment", new JsonArray().add(new JsonObject().put("data", data)
                        .put("name", "logo.txt").put("contentType", "text/plain").put("contentId", "<logo>")));

        JsonObject reply = await(request(vertx, "send", mail));

        // One recipient each from to, cc and bcc gives 3.
        assertEquals(3, reply.getJsonArray("recipients").size());
        // The server stores one copy per recipient, so 3 messages are awaited.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        // Without a settingName the default setting's username becomes the sender.
        assertEquals("default@mail.test", lastFrom());
        assertEquals("Asunto", received.getSubject());
        assertEquals("cc@mail.test", received.getHeader("Cc")[0]);
        String whole = GreenMailUtil.getWholeMessage(received);
        // Inside the MIME message the content is searched for in standard Base64.
        String encoded = Base64.getEncoder().encodeToString("contenido adjunto".getBytes());
        for (String part : new String[] { "Texto plano", "<b>Texto html</b>", "adjunto.txt", "Content-ID: <logo>" }) {
            assertTrue(whole.contains(part), part);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus 1 counts
        // occurrences: 2 means the attachment and the inline attachment each appear once.
        assertEquals(2, whole.split(encoded, -1).length - 1);
    }

    @Test
    void namedSettingBuildsOneClientAndReusesIt(Vertx vertx) throws Exception {
        deploy(vertx);
        JsonObject mail = new JsonObject().put("settingName", "b").put("to", new JsonArray().add("to@mail.test"))
                .put("subject", "x").put("text", "x");
        await(request(vertx, "send", mail));
        // The cache key is the client secret, a dot, then the setting name.
        MailingData cached = MailingVerticle.data.get("s1.b");
        await(request(vertx, "send", mail));

        // The same instance after the second send shows the client was reused, not rebuilt.
        assertSame(cached, MailingVerticle.data.get("s1.b"));
        assertEquals(2, greenMail.getReceivedMessages().length);
        assertEquals("b@mail.test", lastFrom());
    }

    @Test
    void failuresReachTheRequester(Vertx vertx) throws Exception {
        deploy(vertx);
        JsonObject mail = new JsonObject().put("settingName", "zz").put("to", new JsonArray().add("to@mail.test"))
                .put("subject", "x").put("text", "x");
        // An unknown setting name is refused with a message that ends in that name.
        assertEquals("No existe ninguna configuración para el nombre:zz", failure(request(vertx, "send", mail)));

        // a setting whose SMTP server does not answer
        await(request(vertx, "setting", smtp("a", "a@mail.test", 1)));
        // "a" had not been cached yet, so the setting was accepted without UPDATE; nothing listens
        // on port 1, so the send fails with some message and no mail arrives.
        assertTrue(failure(request(vertx, "send", mail.put("settingName", "a"))).length() > 0);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void settingReplacesTheFirstOfTwoAndIsWritten(Vertx vertx) throws Exception {
        deploy(vertx);
        int port = greenMail.getSmtp().getPort();
        // Collects root-logger messages only around the setting request.
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger("").addHandler(handler);
        await(request(vertx, "setting", smtp("a", "nuevo@mail.test", port)));
        Logger.getLogger("").removeHandler(handler);

        JsonArray settings = new JsonObject(Files.readString(SETTING)).getJsonArray("clients").getJsonObject(0)
                .getJsonArray("settings");
        // Still two entries: the old "a" is removed and the new one is appended, so "b" moves to
        // index 0.
        assertEquals(2, settings.size());
        assertEquals("b@mail.test", settings.getJsonObject(0).getString("username"));
        assertEquals("nuevo@mail.test", settings.getJsonObject(1).getString("username"));
        assertTrue(logged.stream().anyMatch(m -> m.contains("nuevo@mail.test")));
        // The log shows the new username but never the text "password".
        assertTrue(logged.stream().noneMatch(m -> m.contains("password")));

        // a name the client lacks, for a client with no settings at all, is added
        await(request(vertx, "s2", "setting", smtp("c", "c@mail.test", port)));
        // Index 1 is client s2, which gained a "settings" array holding "c".
        settings = new JsonObject(Files.readString(SETTING)).getJsonArray("clients").getJsonObject(1)
                .getJsonArray("settings");
        assertEquals("c@mail.test", settings.getJsonObject(0).getString("username"));
    }

    @Test
    void updateOfACachedSettingRebuildsItsClient(Vertx vertx) throws Exception {
        deploy(vertx);
        int port = greenMail.getSmtp().getPort();
        JsonObject mail = new JsonObject().put("settingName", "a").put("to", new JsonArray().add("to@mail.test"))
                .put("subject", "x").put("text", "x");
        // This send caches a client for "a", so a plain setting request for "a" is then refused.
        await(request(vertx, "send", mail));
        assertEquals("a@mail.test", lastFrom());

        // without UPDATE a cached setting is refused
        assertEquals("La configuración está en uso, se requiere action UPDATE para el nombre:a",
                failure(request(vertx, "setting", smtp("a", "nuevo@mail.test", port))));
        // With action UPDATE the cached setting is replaced, and the next send uses the new
        // sender.
        await(request(vertx, "setting", smtp("a", "nuevo@mail.test", port).put("action", "UPDATE")));
        await(request(vertx, "send", mail));
        assertEquals("nuevo@mail.test", lastFrom());
    }
}
