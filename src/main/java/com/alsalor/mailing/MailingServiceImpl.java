/*
 * Sends mail through per-client SMTP settings kept in a setting.json stored through FileCloud. The
 * constructor reads a local config for the FileCloud secret, writes a default setting.json when
 * none exists, then loads it. It also reloads the file whenever FileCloud's watch fires. Loading
 * fills jsonsetting and the clients map, then completes the inicialized future, which every public
 * method waits on before acting. send picks or creates a cached MailClient in the static data map,
 * builds a MailMessage and reports the outcome, while setting adds or replaces a named setting and
 * writes the whole file back.
 */
package com.alsalor.mailing;

import ar.gob.misiones.filecloud.FileCloud;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.mail.MailAttachment;
import io.vertx.ext.mail.MailClient;
import io.vertx.ext.mail.MailConfig;
import io.vertx.ext.mail.MailMessage;
import io.vertx.serviceproxy.ServiceException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MailingServiceImpl implements MailingService {
	protected static final Logger logger = LoggerFactory.getLogger(MailingServiceImpl.class);

	/**
	 * Static, so it is shared by every instance; keys are "default" or "secret.name", and each
	 * entry holds an open MailClient that is closed when evicted.
	 */
	public static Map<String, MailingData> data = new HashMap<>();
	/**
	 * Keyed by each client's secret and rebuilt from scratch on every load, so clients dropped
	 * from the file stop being accepted.
	 */
	public  Map<String,JsonObject> clients = new HashMap<>();
	private Vertx vertx;
	private FileCloud fc;
	private JsonObject jsonsetting;
	/**
	 * Gate for the public methods; initSetting swaps in a fresh future when a reload starts after
	 * the previous load completed.
	 */
	private Future inicialized = Future.factory.future(); 
	private String configFile="filecloud.json";
	public MailingServiceImpl(Vertx vertx, String configFile) {
		this.vertx = vertx;
		// The config must hold a "filecloud" object with a "secret"; if the read fails,
		// inicialized fails and every call answers "Error en inicializacion".
		vertx.fileSystem().readFile(configFile, r -> {
			if(r.succeeded()) {
				JsonObject jo = r.result().toJsonObject().getJsonObject("filecloud");
				fc = new FileCloud(jo.getString("secret"), vertx);
				fc.exist("setting.json")
				.onSuccess(exists->{
					if(!exists) {
						// No setting.json yet: write a default one, then load it
						try {
							JsonObject setting = new JsonObject()
									.put("clients", new JsonArray().add(new JsonObject().put("secret", "test")
											.put("client_id", "test")))
									.put("default", new JsonObject()
											.put("hostname", "smtp.mail.example")
											.put("port", 587)
											.put("username", "info@mail.example")
											.put("name", "default")
											.put("password", "CHANGE_ME")
											.put("ssl", false)
											.put("authMethods", "PLAIN"));
							fc.write(setting.encodePrettily().getBytes(), "setting.json")
							  .onSuccess(v->initSetting())
							  .onFailure(t->inicialized.handle(Future.failedFuture(t)));
						} catch (Exception e) {
							logger.error("", e);
						}

					}else {
						initSetting();
					}
				})
				.onFailure(t->{
					logger.error("", t);
					inicialized.handle(Future.failedFuture(t));
				});
				// On a change, every cached client is closed and data cleared, so later sends
				// build clients from the new settings.
				fc.watch("setting.json",h->{
					logger.info("initsetting por watch de filecloud");
					data.values().forEach(md->md.getClient().close());
					data.clear();
					initSetting();
				});
			}else {
				inicialized.handle(Future.failedFuture(r.cause()));
			}
		});
	}
	/**
	 * The first call runs at once because jsonsetting is still null; a reload first waits for the
	 * current inicialized, so two loads never race on the same future.
	 */
	private void initSetting() {
		// Before the first load there is nothing to wait for; a reload waits for the one in progress
		(jsonsetting == null ? Future.succeededFuture() : inicialized).onComplete(hh->{
			if(inicialized.isComplete())
				inicialized = Future.factory.future();
			fc.readAsBuffer("setting.json")
			.onSuccess(buffer -> {
				clients = new HashMap<>();
				jsonsetting  = buffer.toJsonObject();
				// A duplicate secret keeps the last entry in the array.
				JsonArray clientsArr = buffer.toJsonObject().getJsonArray("clients");
				for(int i=0;i<clientsArr.size(); i++) {
					JsonObject client = clientsArr.getJsonObject(i);
					clients.put(client.getString("secret"),client);
				}
				// Completes only if not already completed, so a second completion is never
				// attempted.
				if(!inicialized.isComplete())
					inicialized.handle(Future.succeededFuture());
			})
			.onFailure(t->inicialized.handle(Future.failedFuture(t)));
		});		
	}
	/**
	 * If "secret.name" is cached, the call fails unless action is UPDATE; then the cached client
	 * is closed, evicted and the call repeats through the uncached branch. r is completed by the
	 * file write.
	 */
	@Override
	public MailingService setting(MailingSetting setting, Handler<AsyncResult<Void>> r) {
		inicialized.onSuccess(rr->{
			if(data.containsKey(setting.getSecret() + "." + setting.getName())) {
				if(setting.getAction() != null && setting.getAction().equals("UPDATE")) {					
					data.get(setting.getSecret() + "." + setting.getName()).getClient().close();
					data.remove(setting.getSecret() + "." + setting.getName());					
					setting(setting, r);
				}else {
					r.handle(Future.failedFuture("La configuración está en uso, se requiere action UPDATE para el nombre:" + setting.getName()));
				}
			}else {
				jsonsetting.getJsonArray("clients").forEach(c->{
					if(((JsonObject) c).getString("secret").equals(setting.getSecret())) {
						// Only the logged copy loses the password; the stored setting keeps it.
						JsonObject logged = setting.toJson().copy();
						logged.remove("password");
						loggerInfo((JsonObject)c,logged.encodePrettily());
						if(((JsonObject) c).getJsonArray("settings") == null)
							((JsonObject) c).put("settings", new JsonArray());
						// A new name is added first, so the loop below stores and writes it
						if(((JsonObject) c).getJsonArray("settings").stream()
								.noneMatch(s->((JsonObject) s).getString("name").equals(setting.getName())))
							((JsonObject) c).getJsonArray("settings").add(setting.toJson());
						((JsonObject) c).getJsonArray("settings").copy().forEach(s->{
							// A matching entry is removed and re-added, so a replaced setting
							// moves to the array's end; looping over a copy lets the live array
							// change safely.
							if(((JsonObject) s).getString("name").equals(setting.getName())) {
								((JsonObject) c).getJsonArray("settings").remove(s);
								((JsonObject) c).getJsonArray("settings").add(setting.toJson());
								// Writes the full document, including every other client's
								// entries.
								fc.write(jsonsetting.encodePrettily().getBytes(), "setting.json")
								.onSuccess(v->r.handle(Future.succeededFuture()))
								.onFailure(t->r.handle(Future.failedFuture(t)));
							}
						});
					}
				});
			}
	 	})
		.onFailure(rr->r.handle(Future.failedFuture("Error en inicializacion:" + rr.toString())));			
		return this;
	}
	/**
	 * Reads only the data cache, so a setting saved in the file but not yet used by send returns
	 * null.
	 */
	@Override
	public MailingService getSetting(String secret, String name, Handler<AsyncResult<MailingSetting>> resultHandler) {
		inicialized.onSuccess(rr->{
			MailingData md = data.get(secret + "." + name);		
			resultHandler.handle(Future.succeededFuture(md == null ? null : md.getSetting()));
		})
		.onFailure(rr->resultHandler.handle(Future.failedFuture("Error en inicializacion:" + rr.toString())));				
		return this;
	}
	/**
	 * Failures carry code 4 for an unknown secret and code 3 for an SMTP error. A created client
	 * is cached, so later sends with the same key reuse it.
	 */
	@Override
	public MailingService send(Mail mail, Handler<AsyncResult<MailResult>> resultHandler){
		inicialized.onSuccess(rr->{
			if(clients.containsKey(mail.getSecret())) {
				JsonObject client = clients.get(mail.getSecret());
				if(mail.getSettingName()==null || mail.getSettingName().isEmpty()) {
					// Written back into the mail so toMessage rebuilds the same cache key.
					mail.setSettingName("default");
				}			
				MailingData mailingData = null;
				if(mail.getSettingName().equals("default")) {
					// The top-level "default" config is cached once under "default" and shared by
					// every client.
					if(data.containsKey("default")) {
						mailingData = data.get("default");
					}else {
						MailConfig config = new MailConfig(jsonsetting.getJsonObject("default"));			
						MailClient mailClient = MailClient.create(vertx, config);
						mailingData = new MailingData(new MailingSetting(jsonsetting.getJsonObject("default")),config,mailClient);
						data.put("default", mailingData);
					}
				}else if(!data.containsKey(mail.getSecret() + "." + mail.getSettingName())) {				
					// A client without "settings" gets an empty array, ending in the "No existe"
					// failure; with duplicate names the first match wins.
					JsonArray settings = clients.get(mail.getSecret()).getJsonArray("settings",new JsonArray());
					JsonObject st = null;
					for(int i=0; i<settings.size();i++) {
						if(settings.getJsonObject(i).getString("name").equals(mail.getSettingName())) {
							st = settings.getJsonObject(i);
							break;
						}
					}
					if(st==null) {
						resultHandler.handle(Future
								.failedFuture("No existe ninguna configuración para el nombre:"+mail.getSettingName()));
						return;
					}			
					MailConfig config = new MailConfig(st);			
					MailClient mailClient = MailClient.create(vertx, config);
					mailingData = new MailingData(new MailingSetting(st), config, mailClient);
					data.put(mail.getSecret() + "." + mail.getSettingName(), mailingData);
				}else {
					mailingData = data.get(mail.getSecret() + "." + mail.getSettingName());
				}
				
				MailMessage message = toMessage(mail);
				mailingData.getClient().sendMail(message, result -> {
					if (result.succeeded()) {
						loggerInfo(client,"Enviado: " + result.result().toJson().encode());				
						MailResult res = new MailResult(result.result().toJson());
						res.setResponse(mail.getResponse());
						resultHandler.handle(Future.succeededFuture(res));
					} else {
						// The caller's response object travels back as the exception's debug info.
						resultHandler.handle(ServiceException.fail(3,result.cause().getMessage(),mail.getResponse()));
					}
				});
				
			}else {
				resultHandler.handle(ServiceException.fail(4,"No existe ningun client para el secret recibido"));
			}			
		}).onFailure(rr->resultHandler.handle(Future.failedFuture("Error en inicializacion:" + rr.toString())));
		return this;
	}
	
	private MailAttachment toAttach(MailAttach attach) {
		return new MailAttachment(attach.toJson());
	}
	/**
	 * Null or empty input yields null rather than an empty list.
	 */
	private List<MailAttachment> toAttach(List<MailAttach> attach) {
		if(attach==null || attach.isEmpty()) 
			return null;
		return attach.stream().map(at -> toAttach(at))
				.collect(Collectors.toCollection(LinkedList::new));				
	}
	private MailMessage toMessage(Mail mail) {
		MailMessage message = new MailMessage();
		// send has already stored this key, so the lookup is present; e.g. secret "a" and name "x"
		// give "a.x".
		String dataKey = mail.getSettingName().equals("default") ? "default" : mail.getSecret() + "." + mail.getSettingName();
		// Without an explicit sender, the setting's username is used as From.
		message.setFrom(mail.getFrom()!=null?mail.getFrom():data.get(dataKey).getSetting().getUsername());
		message.setTo(mail.getTo());
		message.setSubject(mail.getSubject());
		message.setCc(mail.getCc());
		message.setBcc(mail.getBcc());
		message.setText(mail.getText());
		message.setHtml(mail.getHtml());		
		message.setAttachment(toAttach(mail.getAttachment()));
		message.setInlineAttachment(toAttach(mail.getInlineAttachment()));
		return message;
	}
	/**
	 * Tags each line with the client's client_id, never its secret.
	 */
	public void loggerInfo(JsonObject client, String sms) {
		logger.info("MailingServiceVerticle | client_id:" + client.getString("client_id") + " | " + sms);
	}
}
