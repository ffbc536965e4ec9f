/*
 * A single Configuration window for the port setting: getInstance builds it once, and on each call
 * reloads the stored port, clears the message and brings the window forward. Save checks the text,
 * stores a changed port, and restarts the monitor with the updatePort mark if the tray reported it
 * running.
 */
package cn.com.selberel.view;

import cn.com.selberel.console.UpsTray;
import cn.com.selberel.console.UpsTrayThread;
import cn.com.voltronicpower.configure.Config;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Configuration window: the monitor's web port.
 */
public class ConfigFrame15 extends JFrame {

	private static final long serialVersionUID = 1L;

	private static ConfigFrame15 instance;

	public JTextField portField = new JTextField(6);
	public JButton saveButton = new JButton("Save");
	public JLabel message = new JLabel(" ");

	protected ConfigFrame15() {
		super("Configuration");
		JPanel panel = new JPanel();
		panel.add(new JLabel("Web port:"));
		panel.add(portField);
		panel.add(saveButton);
		add(panel, BorderLayout.CENTER);
		add(message, BorderLayout.SOUTH);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	/** Shows the one Configuration window with the stored port. */
	public static synchronized ConfigFrame15 getInstance() {
		if (instance == null)
			instance = new ConfigFrame15();
		instance.portField.setText(Config.getString("port").trim());
		instance.say(" ");
		instance.setVisible(true);
		instance.toFront();
		return instance;
	}

	private void save() {
		String port = portField.getText().trim();
		// The pattern runs first, so parseInt sees at most five digits; 80a and empty text fail
		// the pattern, while 0 and 65536 pass it but fail the range.
		if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
			say("The port must be a number from 1 to 65535.");
			return;
		}
		// An unchanged port stores nothing and leaves the monitor alone, but still shows Saved.
		if (!port.equals(Config.getString("port").trim())) {
			UpsTray tray = UpsTrayThread.tray;
			// Read before the store, so the restart depends on the state before the change.
			boolean running = tray.statusisruning();
			Config.updateProperty("port", port);
			// The monitor reads its port when it starts.
			if (running) {
				tray.stopMonitor("updatePort");
				tray.startMonitor("updatePort");
			}
		}
		say("Saved.");
	}

	private void say(String text) {
		message.setText(text);
		pack();
	}
}
