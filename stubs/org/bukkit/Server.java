// Bukkit API stand-in.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
public interface Server {
	Collection<? extends Player> getOnlinePlayers();
	Player getPlayer(UUID id);
	PluginManager getPluginManager();
	BukkitScheduler getScheduler();
	ScoreboardManager getScoreboardManager();
}
