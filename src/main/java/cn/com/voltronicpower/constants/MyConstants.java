package cn.com.voltronicpower.constants;

public class MyConstants {

	// Titles the tray and names the Windows service.
	public static final String SERVER_NAME = "UPS";

	public static final boolean USE_SNMP = true;

	/**
	 * Read once, at class load; true for any os.name starting with "windows" in any case.
	 */
	public static final boolean IS_OS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
}
