/*
 * Stand-in for the tracker web service that BiTrack's screens post to
 * (http://tracker.example/mobil/rest/api.php and http://tracker-service.example/mobil/rest/api.php),
 * which can't be had here. It listens on 127.0.0.1:80 (stubs/hosts points both names there) and
 * answers the app's form posts from the accounts in stubs/accounts:
 *   rquest=login   a known e-mail with its password's MD5 (either case): 200 with {"uid":..,"name":..}, else 401
 *   rquest=sendkm  the uid, e-mail and password of one account: 200 and the trip is kept in trips, else 401
 *   anything else  404
 */
package tracker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TrackerStub
{
	/** The trips that sendkm took, each the form that the app posted. */
	public static final List<Map<String, String>> trips = new ArrayList<Map<String, String>>();

	private static HttpServer server;

	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/mobil/rest/api.php", TrackerStub::answer);
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1));
		}

		String[] account = account(form.get("email"), form.get("pwd"));
		String request = String.valueOf(form.get("rquest"));
		int code = 401;
		String answer = "";
		if (request.equals("login") && account != null)
		{
			code = 200;
			answer = "{\"uid\":" + account[0] + ",\"name\":\"" + account[3] + "\"}";
		}
		else if (request.equals("sendkm") && account != null && account[0].equals(form.get("uid")))
		{
			code = 200;
			synchronized (trips)
			{
				trips.add(form);
			}
		}
		else if (!request.equals("login") && !request.equals("sendkm"))
			code = 404;

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The account line (uid, e-mail, password MD5, name) of this e-mail and password MD5, or null. */
	private static String[] account(String email, String pwd) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get("stubs", "accounts"), StandardCharsets.UTF_8))
		{
			String[] fields = line.split("\t");
			if (fields.length == 4 && fields[1].equals(email) && fields[2].equalsIgnoreCase(pwd))
				return fields;
		}
		return null;
	}
}
