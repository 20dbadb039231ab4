package com.telvevel.afterburner;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import stubs.RemoteServer;

/** Starts the stand-in for the host PC's remote server on a free port and points the app at it. */
public abstract class WithServer {
	protected RemoteServer server;
	protected String address;

	protected Launch start(boolean running, boolean sync, String... clicks) throws Exception {
		server = new RemoteServer("secret", running, sync);
		address = "127.0.0.1:" + server.start(0);
		Launch.saveSettings(address, "secret", null);
		Launch app = new Launch().start();
		for (String label : clicks) {
			app.click(label);
		}
		return app;
	}

	/** Changes the stand-in's state behind the app's back; returns the status. */
	protected int post(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + path).openConnection();
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("u:secret".getBytes()));
		conn.setDoOutput(true);
		conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return conn.getResponseCode();
	}

	/** Parses a document as the fetchers do. */
	static <H extends DefaultHandler> H parse(H handler, String xml) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}
}
