// Stand-in for the SDK services server (startup settings, reporting, purchase verification): a
// small HTTP server on the loopback interface, built on the JDK's com.sun.net.httpserver. The
// debug service settings (mobile_service, reporting_service, purchase_service) point the code at
// its baseUrl().
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the startup settings it is given at STARTUP_PATH, answers every Amazon purchase
 * verification at VERIFY_PATH "not verified" ({"verified":false}), and answers any other request
 * (reporting posts such as /3/session.php and /3/survey.php) 200 with an empty body. Every request
 * is recorded, in arrival order.
 */
public class ServicesServer {
	/** Path of the startup settings request ("VAR_SERVER/3/startup.php?..."). */
	public static final String STARTUP_PATH = "/3/startup.php";

	/** Path of the Amazon purchase verification ("VAR_SERVER/3/amazon_verify.php?..."). */
	public static final String VERIFY_PATH = "/3/amazon_verify.php";

	private static final String NOT_VERIFIED = "{\"verified\":false}";

	/** One request as it reached the server: query and body as sent, still URL-encoded. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " body=" + body);
		}
	}

	private final List<Request> mRequests = new ArrayList<Request>();
	private volatile String mStartupSettings = "{}";
	private HttpServer mServer;

	/** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:41234". */
	public synchronized String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return baseUrl();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public synchronized String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The JSON body answered to the startup settings request; "{}" until set. */
	public void setStartupSettings(String json) {
		mStartupSettings = json;
	}

	/** Every request received so far, oldest first. */
	public List<Request> requests() {
		synchronized (mRequests) {
			return new ArrayList<Request>(mRequests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (mRequests) {
			mRequests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(), body));
		}

		String answer = "";
		if (path.equals(STARTUP_PATH))
			answer = mStartupSettings;
		else if (path.equals(VERIFY_PATH))
			answer = NOT_VERIFIED;

		byte[] data = answer.getBytes(StandardCharsets.UTF_8);
		if (!answer.isEmpty())
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (method.equals("HEAD") || data.length == 0) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
		} else {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
		exchange.close();
	}
}
