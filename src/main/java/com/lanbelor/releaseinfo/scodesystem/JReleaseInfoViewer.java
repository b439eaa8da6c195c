/*
 * Reads the fields of a ReleaseInfo class once, when the viewer is built, into a labelled map kept
 * in order. It then prints them to standard output or lays them out in a Swing window. Both views
 * read the same map.
 */
package com.lanbelor.releaseinfo.scodesystem;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows the values of a ReleaseInfo class as text or in a window.
 */
public class JReleaseInfoViewer {

	/**
	 * A LinkedHashMap keeps insertion order, so rows show in the order the constructor puts them.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public JReleaseInfoViewer(Class<?> releaseInfoClass) throws Exception {
		// The class needs an accessible no-argument constructor and must implement ReleaseInfo;
		// otherwise reflection or the cast throws, and the constructor passes that on.
		ReleaseInfo info = (ReleaseInfo) releaseInfoClass.getDeclaredConstructor().newInstance();
		values.put("Project", info.getProject());
		values.put("Version", info.getVersion());
		values.put("Build number", info.getBuildNumber());
		values.put("Build date", info.getBuildDate());
		values.put("Build time stamp", info.getBuildTimeStamp());
		values.put("Build host", info.getBuildHost());
		values.put("Company", info.getCompany());
		values.put("Copyright", info.getCopyright());
		values.put("Mail", info.getMail());
		values.put("Home", info.getHome());
	}

	public void showText() {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			System.out.println(e.getKey() + ": " + e.getValue());
		}
	}

	public void showInfo() {
		// The window is built on the Swing event thread, so showInfo returns at once.
		SwingUtilities.invokeLater(() -> {
			// One row per entry and two columns, for label and value, with 12-pixel gaps between
			// columns and 4-pixel gaps between rows.
			JPanel panel = new JPanel(new GridLayout(values.size(), 2, 12, 4));
			panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			for (Map.Entry<String, Object> e : values.entrySet()) {
				panel.add(new JLabel(e.getKey() + ":"));
				// String.valueOf turns a null value into the text null instead of failing.
				panel.add(new JLabel(String.valueOf(e.getValue())));
			}
			JFrame frame = new JFrame("Release info - " + values.get("Project"));
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(panel, BorderLayout.CENTER);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
