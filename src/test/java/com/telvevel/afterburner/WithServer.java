package com.telvevel.afterburner;

import org.junit.After;

import stubs.RemoteServer;

/** Starts the stand-in for the host PC's remote server on a free port and points the app at it. */
public abstract class WithServer {
	protected RemoteServer server;

	protected Launch start(boolean running, boolean sync, String... clicks) throws Exception {
		server = new RemoteServer("secret", running, sync);
		Launch.saveSettings("127.0.0.1:" + server.start(0), "secret", null);
		Launch app = new Launch().start();
		for (String label : clicks) {
			app.click(label);
		}
		return app;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}
}
