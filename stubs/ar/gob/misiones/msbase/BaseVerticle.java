/*
 * Stand-in for the msbase library's base verticle, which can't be had here: it loads the
 * service's setting.json from the file cloud, checks the calling client of each message and
 * answers failures.
 */
package ar.gob.misiones.msbase;

import ar.gob.misiones.filecloud.FileCloud;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseVerticle extends AbstractVerticle {
    protected static final Logger logger = LoggerFactory.getLogger(BaseVerticle.class);

    protected FileCloud fc;
    // The loaded setting.json
    protected JsonObject cloudSetting;
    // Each entry of cloudSetting's "clients", keyed by its "secret"
    protected Map<String, JsonObject> clients = new HashMap<>();

    // Completes once setting.json is loaded; the deployment waits for it
    private Future<Void> loaded = Future.succeededFuture();

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        start();
        loaded.onComplete(startPromise);
    }

    /**
     * Reads configFile ({"filecloud":{"secret":...}}), writes defaultSetting as setting.json when
     * the file cloud has none yet, then loads it.
     */
    public void init(String configFile, JsonObject defaultSetting) {
        loaded = vertx.fileSystem().readFile(configFile)
                .compose(config -> {
                    fc = new FileCloud(config.toJsonObject().getJsonObject("filecloud").getString("secret"), vertx);
                    return fc.exist("setting.json");
                })
                .compose(exists -> exists ? Future.succeededFuture()
                        : fc.write(defaultSetting.encodePrettily().getBytes(), "setting.json"))
                .compose(v -> fc.readAsBuffer("setting.json"))
                .onSuccess(buffer -> {
                    cloudSetting = buffer.toJsonObject();
                    cloudSetting.getJsonArray("clients")
                            .forEach(c -> clients.put(((JsonObject) c).getString("secret"), (JsonObject) c));
                })
                .onFailure(t -> logger.error("No se pudo cargar setting.json", t))
                .mapEmpty();
    }

    /**
     * A message needs an "action" header, and a "secret" header that names a known client.
     * Otherwise it is answered with a failure.
     */
    protected boolean valid(Message<JsonObject> e) {
        if (e.headers().get("action") == null) {
            replyEx(e, "No se recibio el header action");
            return false;
        }
        if (!clients.containsKey(e.headers().get("secret"))) {
            replyEx(e, "No existe ningun client para el secret recibido");
            return false;
        }
        return true;
    }

    protected void replyEx(Message<?> e, String sms) {
        logger.error(sms);
        e.fail(500, sms);
    }

    protected void replyEx(Message<?> e, Throwable t) {
        logger.error("", t);
        e.fail(500, t.getMessage());
    }

    protected void loggerInfo(Message<?> e, String sms) {
        logger.info(getClass().getSimpleName() + " | client_id:"
                + clients.get(e.headers().get("secret")).getString("client_id") + " | " + sms);
    }
}
