package cn.com.voltronicpower.configure;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The settings in config.properties under the working directory. Each call reads the file, so a
 * setting that another window or the last run stored is always the one read.
 */
public class Config {

	private static final Logger logger = Logger.getLogger(Config.class);

	private static File file() {
		return new File(System.getProperty("user.dir"), "config.properties");
	}

	/**
	 * A missing or unreadable file is logged and gives empty settings, so every key reads null.
	 */
	private static Properties load() {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file());
			properties.load(in);
		} catch (IOException e) {
			logger.error("cannot read " + file(), e);
		} finally {
			close(in);
		}
		return properties;
	}

	/**
	 * Null for an absent key; callers trim the value.
	 */
	public static String getString(String key) {
		return load().getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}

	/**
	 * Absent gives false; only "true", in any case, gives true.
	 */
	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key, "false").trim());
	}

	/**
	 * Stores the value and writes the file at once.
	 */
	public static synchronized void updateProperty(String key, String value) {
		Properties properties = load();
		properties.setProperty(key, value);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file());
			properties.store(out, null);
		} catch (IOException e) {
			logger.error("cannot write " + file(), e);
		} finally {
			close(out);
		}
	}

	private static void close(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
