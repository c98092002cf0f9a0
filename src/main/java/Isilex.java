/*
 * Runs a system-tray launcher that starts and stops an embedded BaseX HTTP server and opens its
 * web pages in the default browser. main builds the icon and menu, then starts the server once the
 * icon is in the tray. Each start or stop click spawns a fresh Isilex thread that spins in run(),
 * while the clicking thread constructs BaseXHTTP with no arguments or with "stop" and then clears
 * actif to end the spin. The start and stop menu items replace each other, so only one of them is
 * shown at a time.
 */
import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import org.basex.BaseXHTTP;

public class Isilex extends Thread {
	BaseXHTTP http;

	/**
	 * Volatile so that the spinning run() loop on the new thread sees the false written by
	 * demarre() or arrete() on the caller's thread.
	 */
	volatile boolean actif = true;

	public Isilex() {
	}

	@Override
	public void run() {
		// spins until demarre() or arrete() has issued the server command
		while (actif) {
		}
	}

	public void demarre() {
		try {
			// An empty argument array launches the server with its default settings; a failure is
			// only printed.
			http = new BaseXHTTP(new String[] {});
		} catch (Exception e) {
			System.out.println("erreur BasexHttp demarre");
		}
		// Cleared even after a failed launch, so the spinning thread always ends.
		actif = false;
	}

	public void arrete() {
		try {
			// The "stop" argument asks an already running server to shut down.
			http = new BaseXHTTP(new String[] { "stop" });

		} catch (Exception e) {
			System.out.println("erreur BasexHttp arrete");
		}
		actif = false;
	}

	public static void main(String[] args) throws AWTException {
		
		PopupMenu popMenu = new PopupMenu();
		SystemTray systemTray = SystemTray.getSystemTray();

		final Image img = Toolkit.getDefaultToolkit().getImage(
				"launcher/on.png");
		final Image imgOff = Toolkit.getDefaultToolkit().getImage(
				"launcher/off.png");
		final TrayIcon trayIcon = new TrayIcon(imgOff, "Isilex", popMenu);
		final boolean[] drapeau = new boolean[1];

		MenuItem close = new MenuItem("Close Isilex");
		final MenuItem stop = new MenuItem("Stop Isilex");
		final MenuItem start = new MenuItem("Start Isilex");
		MenuItem help = new MenuItem("Help");
		MenuItem configure = new MenuItem("Configure");
		MenuItem open = new MenuItem("Open Isilex");

		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Exits the JVM directly, without sending the stop command to the server.
				trayIcon.setImage(imgOff);
				System.exit(0);
			}
		});
		stop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				try {
					trayIcon.setImage(imgOff);
					// Swapping the items moves start to the end of the menu, after the last
					// separator.
					popMenu.remove(stop);
					popMenu.add(start);
					drapeau[0] = false;
					System.out.println("stop");
					Isilex isilex = new Isilex();
					isilex.start();
					isilex.arrete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		start.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				try {
					trayIcon.setImage(img);
					popMenu.remove(start);
					popMenu.add(stop);
					drapeau[0] = true;
					System.out.println("start");
					Isilex isilex = new Isilex();
					isilex.start();
					isilex.demarre();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Without desktop support, the click does nothing.
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(
								new URI("http://localhost:8984"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(
								new URI("http://www.tray-help.example"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		configure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(
								new URI("http://localhost:8984/gere-site"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		popMenu.add(close);
		popMenu.addSeparator();
		popMenu.add(open);
		popMenu.addSeparator();
		popMenu.add(configure);
		popMenu.add(help);
		popMenu.addSeparator();
		popMenu.add(stop);

		// The server launch sits in the same try as adding the icon, so if the tray rejects the
		// icon, the server is never started.
		try {
			trayIcon.setImage(img);
			systemTray.add(trayIcon);
			drapeau[0] = true;
			System.out.println("start");
			Isilex isilex = new Isilex();
			isilex.start();
			isilex.demarre();
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
		}

	}
}
