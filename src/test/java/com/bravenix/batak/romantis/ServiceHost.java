/*
 * Runs the services that the code under test starts, since Robolectric only records those starts.
 * runNext takes the next recorded intent and runs it. An IntentService gets a new instance per
 * intent with onHandleIntent called on it, while any other service keeps one instance per class
 * and gets onStartCommand. The main looper is idled before and after each run, so posted starts
 * get recorded and broadcasts get delivered. runAll repeats until no start is left, which includes
 * starts made by the jobs it ran.
 */
package com.bravenix.batak.romantis;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the services that the app starts: each recorded start runs in its
 * service, an IntentService's through onHandleIntent, and one instance of any other service is
 * kept. Broadcasts are delivered after each.
 */
final class ServiceHost {

	/**
	 * One instance per service class. Tests read this instance to see what earlier commands did to
	 * its state.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();

	<T extends Service> T service(final Class<T> cls) {
		// The instance is made and created on first use, whether by a test or by a start.
		if (!services.containsKey(cls)) {
			services.put(cls, Robolectric.buildService(cls).create().get());
		}
		return cls.cast(services.get(cls));
	}

	/** Runs the next recorded start and gives its intent, or null when none is left. */
	Intent runNext() throws Exception {
		// Idling first lets starts posted to the main looper reach the recorded queue.
		shadowOf(getMainLooper()).idle();
		// getNextStartedService removes the intent from the queue, so each start runs once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null) {
			run(intent);
		}
		return intent;
	}

	void run(final Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if (IntentService.class.isAssignableFrom(cls)) {
			// onHandleIntent is protected, so it is reached through reflection.
			Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			// Each handled intent gets a newly created instance, so IntentService jobs share no
			// instance fields.
			onHandleIntent.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
		} else {
			// Start flags 0 and start id 1 are passed for every command.
			service(cls).onStartCommand(intent, 0, 1);
		}
		// Idling after the run delivers broadcasts and main-looper callbacks the job posted,
		// before the next start or assert.
		shadowOf(getMainLooper()).idle();
	}

	void runAll() throws Exception {
		// The loop ends only when the queue is empty, so a job that keeps starting others would
		// keep it running.
		while (runNext() != null) {
		}
	}

	/** A server on loopback: /tone.wav answers TONE as audio, /page a web page, the rest 404. */
	static HttpServer startServer() throws IOException {
		// Port 0 lets the system pick a free port, which uri reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> answer(exchange, "audio/wav", TONE));
		server.createContext("/page", exchange -> answer(exchange, "text/html", "<html></html>".getBytes()));
		server.start();
		return server;
	}

	static String uri(final HttpServer server, final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

	private static void answer(final HttpExchange exchange, final String contentType, final byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The response length is set to the exact body size, so the body is sent with a fixed
		// length and the exchange closes after it.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
