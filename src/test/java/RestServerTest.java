/*
 * Starts an embedded Jetty server on the webapp directory once per class, then sends HTTP requests
 * through call and checks the first reply line. The request parameter names a worker class, and
 * Kept and Fresh reply with a per-instance call count followed by the other parameters. The
 * expected counts show whether the server reused an instance. NotWorker's static initializer sets
 * a shared flag.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestServerTest {

	static Server server;
	static boolean initialized;

	public static class Kept implements RestWorker {
		int calls;
		public boolean cacheReference () { return true; }
		public String onRequest ( Map params ) {
			StringBuilder sb = new StringBuilder().append(++calls);
			// Copying into a TreeMap sorts the keys, so the reply order is fixed (a before b), and
			// only the first value of each parameter is shown.
			for ( Map.Entry<String,String[]> e : new TreeMap<String,String[]>(params).entrySet() ) {
				sb.append(' ').append(e.getKey()).append('=').append(e.getValue()[0]);
			}
			return sb.toString();
		}
	}
	public static class Fresh extends Kept {
		public boolean cacheReference () { return false; }
	}
	public static class NotWorker {
		static { initialized = true; }
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which call reads back from the first connector.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String call ( String query, String form ) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/?" + query).openConnection();
		if ( form != null ) {
			// Writing a body turns the request into a POST, so parameters can arrive as form data
			// instead of in the query.
			c.setDoOutput(true);
			try ( OutputStream out = c.getOutputStream() ) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try ( Scanner in = new Scanner(c.getInputStream(), "UTF-8") ) {
			return in.nextLine();
		}
	}

	@Test
	public void ready() throws Exception {
		assertEquals("REST Server Ready", call("", null));
	}
	@Test
	public void dispatchesOtherParameters() throws Exception {
		assertEquals("1 a=1 b=2", call("", "request=RestServerTest%24Fresh&a=1&b=2"));
	}
	@Test
	public void cachesOnlyWhenAsked() throws Exception {
		assertEquals("1", call("request=RestServerTest$Kept", null));
		assertEquals("2", call("request=RestServerTest$Kept", null));
		// Fresh declines caching, so each request should get a new instance whose count starts
		// again at 1.
		assertEquals("1", call("request=RestServerTest$Fresh", null));
		assertEquals("1", call("request=RestServerTest$Fresh", null));
	}
	@Test
	public void refusesUnknownAndNonWorkers() throws Exception {
		assertEquals("No REST worker for NoSuchClass", call("request=NoSuchClass", null));
		assertEquals("No REST worker for RestServerTest$NotWorker", call("request=RestServerTest$NotWorker", null));
		// Refusing NotWorker must not run its static initializer.
		assertFalse(initialized);
	}
}
