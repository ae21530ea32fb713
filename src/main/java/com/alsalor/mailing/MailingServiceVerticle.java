/*
 * Starts the mailing service: builds a MailingServiceImpl from the config path, mailing.json
 * unless given, and registers it on the event bus at address "mailing".
 */
package com.alsalor.mailing;

import io.vertx.core.AbstractVerticle;
import io.vertx.serviceproxy.ServiceBinder;

public class MailingServiceVerticle extends AbstractVerticle{
	private String configFile = "mailing.json";
	public MailingServiceVerticle() {
	}
	public MailingServiceVerticle(String configFile) {
		this.configFile = configFile;
	}
	public void start(){
		MailingService ms = new MailingServiceImpl(vertx,configFile);
		ServiceBinder binder = new ServiceBinder(vertx).setAddress("mailing");
    	binder.register(MailingService.class, ms);
	}	
}
