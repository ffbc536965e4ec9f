package cn.com.selberel.view;

/**
 * The Configuration window under its name for 1.6 runtimes: getInstance shows the same one window.
 */
public class ConfigFrame16 extends ConfigFrame15 {

	/**
	 * getInstance is inherited and always builds a ConfigFrame15, never this class.
	 */
	private static final long serialVersionUID = 1L;
}
