package cn.com.selberel.console;

/**
 * Held by the Linux tray; nothing reads it yet.
 */
public class DisplayItems {
}
