// Bukkit API stand-in.
package org.bukkit.scoreboard;

public interface Team {
	void addEntry(String entry);
	boolean removeEntry(String entry);
	void setOption(Option option, OptionStatus status);
	enum Option {
		NAME_TAG_VISIBILITY
	}
	enum OptionStatus {
		NEVER
	}
}
