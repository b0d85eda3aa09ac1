package games.dmg.spigotstealth;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

/** Tells an online player, on the main thread, that stealth is unlocked. */
public record BukkitUnlockNotifier(
		Function<UUID, Player> onlinePlayer,
		Consumer<Runnable> mainThread,
		String message) {
	public void notifyUnlocked(final UUID playerId) {
		mainThread.accept(() -> {
			// The player is looked up when the task runs on the main thread; a player who has left
			// by then gets no message.
			final Player player = onlinePlayer.apply(playerId);
			if (player != null) {
				player.sendMessage(message);
			}
		});
	}
}
