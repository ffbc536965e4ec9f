package cn.com.selberel.console.linux;

import cn.com.selberel.console.windows.MonitorConsole;

/**
 * MonitorConsole under its Linux name.
 */
public class LinuxMonitorConsole extends MonitorConsole {
}
