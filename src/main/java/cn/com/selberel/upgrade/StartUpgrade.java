/*
 * Installs an update zip, fetched from the updateURL setting or picked by the user, by extracting
 * each entry into the working directory over existing files. The tray is set with
 * refreshUpgrade(false, false) before reading and with (true, true) afterwards, with an INFO or
 * ERROR balloon either way. The tray is taken from UpsTrayThread.tray when the object is built, so
 * that field must be set first.
 */
package cn.com.selberel.upgrade;

import cn.com.selberel.console.UpsTray;
import cn.com.selberel.console.UpsTrayThread;
import cn.com.voltronicpower.configure.Config;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Software Update: unpacks an update zip into the working directory.
 */
public class StartUpgrade {

	private static final Logger logger = Logger.getLogger(StartUpgrade.class);

	private UpsTray tray = UpsTrayThread.tray;

	/** Installs the zip at the updateURL setting. */
	public void updateOnline() {
		tray.refreshUpgrade(false, false);
		try {
			install(new URL(Config.getString("updateURL").trim()).openStream());
		} catch (IOException e) {
			failed(e);
		}
	}

	/** Installs a zip that the user picks; cancel does nothing. */
	public void updateByUser() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Update package (*.zip)", "zip"));
		// Cancel returns before the tray is touched.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		tray.refreshUpgrade(false, false);
		try {
			install(new FileInputStream(chooser.getSelectedFile()));
		} catch (IOException e) {
			failed(e);
		}
	}

	private void install(InputStream in) throws IOException {
		File dir = new File(System.getProperty("user.dir"));
		ZipInputStream zip = new ZipInputStream(in);
		int count = 0;
		try {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					// Files.copy stops at the end of the current entry, and REPLACE_EXISTING lets
					// an update overwrite files already installed.
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					count++;
				}
			}
		} finally {
			zip.close();
		}
		// A stream that is not a zip, such as config.properties, gives no entries rather than an
		// error, so zero files counts as a failure and reaches failed through the caller's catch.
		if (count == 0)
			throw new IOException("not a zip with files in it");
		logger.info(count + " files installed");
		tray.refreshUpgrade(true, true);
		tray.displayMessage("Software Update", count + " files installed", TrayIcon.MessageType.INFO);
	}

	private void failed(IOException e) {
		logger.error("update failed: " + e);
		tray.refreshUpgrade(true, true);
		tray.displayMessage("Software Update", "Update failed: " + e, TrayIcon.MessageType.ERROR);
	}
}
