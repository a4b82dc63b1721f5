package org.example.hud;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** How far each control-hint section has been shown (0 first showing, 1 collapsed, 2 open), kept in the settings file. */
final class HintLevels {
	/**
	 * TreeMap makes save write entries in sorted id order.
	 */
	final Map<String, Integer> levels = new TreeMap<>();
	
	void load(Properties properties) {
		String prefix = "controls.hints.";
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(prefix)) continue;
			try {
				// Values are clamped to 0..2. Unparseable entries are skipped, and existing
				// entries are not cleared first.
				levels.put(key.substring(prefix.length()), Math.clamp(Integer.parseInt(properties.getProperty(key).trim()), 0, 2));
			} catch (Exception ignored) {}
		}
	}
	
	void save(Properties properties) {
		for (Map.Entry<String, Integer> entry : levels.entrySet()) {
			properties.setProperty("controls.hints." + entry.getKey(), entry.getValue().toString());
		}
	}
	
	/**
	 * Unknown ids read as 0, which starts the timed first showing.
	 */
	int levelOf(String id) { return levels.getOrDefault(id, 0); }
}
