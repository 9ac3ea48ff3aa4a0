/*
 * When the web context shuts down, shuts down every commons-httpclient multithreaded connection
 * manager so their pooled connections are released. Startup does nothing.
 */
package com.gartebex.bsi.web.listener;

import javax.servlet.ServletContextEvent;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.springframework.web.context.ContextCleanupListener;

public class BsiServletCtxListener extends ContextCleanupListener {
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		MultiThreadedHttpConnectionManager.shutdownAll();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
	}
}
