// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.util.Map;
public interface FileConfiguration {
	Map<String, Object> getValues(boolean deep);
}
