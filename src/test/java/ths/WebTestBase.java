/*
 * Starts one embedded Jetty server before the first test class and keeps it for the rest of the
 * JVM, because the static server field is set only once. It serves src/main/webapp at the root
 * path on port test.port (default 18080). Tests reach the running application three ways: HTTP
 * calls through get, post and postJson, which throw on status 400 or higher; Spring beans through
 * bean; and the application's database directly through query and update, with the JDBC settings
 * that PropertiesUtils reads. bean needs startServer to have run, since webapp stays null until
 * then.
 */
package ths;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.BeforeClass;
import org.springframework.web.context.support.WebApplicationContextUtils;

import ths.jdp.util.config.PropertiesUtils;

/**
 * Runs the web application in Jetty, as the README starts it, once for all tests, against the
 * hosts that stubs/hosts.sh starts; tests call its pages and APIs over HTTP.
 */
public abstract class WebTestBase {
	private static final int PORT = Integer.getInteger("test.port", 18080);
	protected static final String BASE = "http://127.0.0.1:" + PORT;
	private static Server server;
	private static WebAppContext webapp;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// JUnit runs this inherited @BeforeClass for every test class, so the null check and
		// synchronized keep a later class from starting a second server on the same port.
		if (server != null) {
			return;
		}
		server = new Server(PORT);
		webapp = new WebAppContext("src/main/webapp", "/");
		// Makes the web app's class loader ask the test classpath first, so application classes
		// come from the running JVM.
		webapp.setParentLoaderPriority(true);
		webapp.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(), new WebXmlConfiguration() });
		// Limits annotation and TLD scanning to the JSP and JSTL jars and target/classes.
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$|.*/jstl-[^/]*\\.jar$|.*/target/classes/");
		server.setHandler(webapp);
		server.start();
		// server.start() can return with the web app marked unavailable, so the cause is rethrown
		// here and every test fails at once instead of reaching an error page.
		if (!webapp.isAvailable()) {
			throw new IllegalStateException("web application failed to start", webapp.getUnavailableException());
		}
	}

	/** A bean of the running application's root context, for work it starts on a schedule. */
	protected static <T> T bean(String name, Class<T> type) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext()).getBean(name, type);
	}

	/** A form body of name, value pairs, URL-encoded. */
	protected static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
			// on the last name; only values are URL-encoded, and names go in as given.
			sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	protected static String get(String path) throws Exception {
		return call("GET", path, null, null);
	}

	protected static String post(String path, String form) throws Exception {
		return call("POST", path, form, "application/x-www-form-urlencoded");
	}

	protected static String postJson(String path, String json) throws Exception {
		return call("POST", path, json, "application/json");
	}

	private static String call(String method, String path, String body, String type) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", type + ";charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = con.getResponseCode();
		// For status 400 and above the body comes from getErrorStream, which can be null when
		// there is no body; the null check below covers that case.
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
		}
		String text = bytes.toString(StandardCharsets.UTF_8);
		if (code >= 400) {
			throw new AssertionError(method + " " + path + " answered " + code + ": " + text);
		}
		return text;
	}

	/** Runs SQL on the program's database as its own user. */
	protected static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
		try (Connection con = connect()) {
			return new QueryRunner().query(con, sql, new MapListHandler(), params);
		}
	}

	protected static int update(String sql, Object... params) throws Exception {
		try (Connection con = connect()) {
			return new QueryRunner().update(con, sql, params);
		}
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection(PropertiesUtils.getProperty("spring.ths.nacos.datasource.url"),
				PropertiesUtils.getProperty("spring.ths.nacos.datasource.username"), PropertiesUtils.getProperty("spring.ths.nacos.datasource.password"));
	}
}
