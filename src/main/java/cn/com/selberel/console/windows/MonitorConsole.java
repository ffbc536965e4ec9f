/*
 * Opens a URL in the desktop's handler, through rundll32's url.dll FileProtocolHandler on Windows
 * and xdg-open elsewhere; a failure to launch is only printed.
 */
package cn.com.selberel.console.windows;

import cn.com.voltronicpower.constants.MyConstants;

import java.io.IOException;

public class MonitorConsole {

	/** Opens the page in the desktop's browser. */
	public static void openURL(String url) {
		try {
			if (MyConstants.IS_OS_WINDOWS) {
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
