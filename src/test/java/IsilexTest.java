/*
 * Tests the tray launcher end to end: it is started once, and the ordered tests rely on the state
 * each one leaves behind (running, stopped, restarted, a rejected second start, browser actions,
 * exit). Menu items are found by label and clicked through an ActionEvent, and the server is
 * probed over HTTP on port 8984.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.security.Permission;
import java.util.List;

import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IsilexTest {
	static TrayIcon trayIcon;

	@BeforeAll
	static void main() throws Exception {
		// The launcher's icon is taken as index 0, so it must be the only tray icon.
		Isilex.main(null);
		trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
	}

	static MenuItem item(String label) {
		PopupMenu popMenu = trayIcon.getPopupMenu();
		for (int i = 0; i < popMenu.getItemCount(); i++) {
			if (popMenu.getItem(i).getLabel().equals(label)) {
				return popMenu.getItem(i);
			}
		}
		// Null when no item has this label; the stop test relies on that.
		return null;
	}

	static void click(String label) {
		item(label).dispatchEvent(new ActionEvent(item(label), ActionEvent.ACTION_PERFORMED, label));
	}

	static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8984" + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static List<String> browserLog(int lines) throws Exception {
		// Polls up to 50 times at 100 ms each, then returns the log even if it is still shorter
		// than requested.
		for (int i = 0; i < 50 && Files.readAllLines(Path.of("browser.log")).size() < lines; i++) {
			Thread.sleep(100);
		}
		return Files.readAllLines(Path.of("browser.log"));
	}

	static Image image(String name) {
		return Toolkit.getDefaultToolkit().getImage("launcher/" + name + ".png");
	}

	@Test
	@Order(1)
	void start() throws Exception {
		// assertSame works because Toolkit caches images by file name.
		assertSame(image("on"), trayIcon.getImage());
		assertEquals(200, get("/").statusCode());
	}

	@Test
	@Order(2)
	void stop() {
		click("Stop Isilex");
		// Passes as soon as a request fails after shutdown; if all 50 tries succeed, the assertion
		// fails.
		assertThrows(IOException.class, () -> {
			for (int i = 0; i < 50; i++) {
				get("/");
				Thread.sleep(100);
			}
		});
		assertSame(image("off"), trayIcon.getImage());
		assertNull(item("Stop Isilex"));
		assertNotNull(item("Start Isilex"));
	}

	@Test
	@Order(3)
	void startAgain() throws Exception {
		click("Start Isilex");
		assertEquals(200, get("/").statusCode());
		assertSame(image("on"), trayIcon.getImage());
	}

	@Test
	@Order(4)
	void demarreWhileRunning() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// A second start should print an error rather than throw, and the first server should stay
		// up.
		System.setOut(new PrintStream(printed));
		new Isilex().demarre();
		System.setOut(out);
		assertTrue(printed.toString().contains("erreur BasexHttp demarre"));
		assertEquals(200, get("/").statusCode());
	}

	@Test
	@Order(5)
	void browse() throws Exception {
		Files.write(Path.of("browser.log"), new byte[0]);
		click("Open Isilex");
		// Waiting after each click keeps the log lines in click order.
		browserLog(1);
		click("Configure");
		browserLog(2);
		click("Help");
		assertEquals(List.of("http://localhost:8984", "http://localhost:8984/gere-site", "http://www.tray-help.example"), browserLog(3));
		HttpResponse<String> home = get("/"), gereSite = get("/gere-site");
		assertEquals(200, home.statusCode());
		assertTrue(home.body().contains("<h1>Isilex</h1>"));
		assertEquals(200, gereSite.statusCode());
		assertTrue(gereSite.body().contains("<h1>Configuration</h1>"));
	}

	@Test
	@Order(6)
	void close() {
		// Allows every permission but turns System.exit into an exception carrying the status, so
		// Close can be checked without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		assertEquals("exit 0", assertThrows(SecurityException.class, () -> click("Close Isilex")).getMessage());
		System.setSecurityManager(null);
	}
}
