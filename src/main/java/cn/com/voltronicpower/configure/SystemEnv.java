package cn.com.voltronicpower.configure;

public class SystemEnv {

	public static volatile boolean stopping = false;

	public static String getLocalURL(String port) {
		// The port is trimmed; a null port throws.
		return "http://localhost:" + port.trim() + "/";
	}
}
