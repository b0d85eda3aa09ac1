/*
 * Applies the session service's decision to join and quit events. A join whose login result is
 * concealed loses its join message, joins the stealth team and gets concealedMessage. A concealed
 * player who quits loses the quit message and is revealed.
 */
package games.dmg.spigotstealth;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Conceals prepared logins as they join and reveals concealed players as they leave. */
public record StealthSessionListener(
		StealthSessionService sessions,
		IdentityPresentation identityPresentation,
		String concealedMessage) implements Listener {
	@EventHandler
	public void onJoin(final PlayerJoinEvent event) {
		final Player player = event.getPlayer();
		if (sessions.login(player.getUniqueId(), player.getName()).concealed()) {
			event.setJoinMessage(null);
			identityPresentation.conceal(player);
			player.sendMessage(concealedMessage);
		}
	}

	@EventHandler
	public void onQuit(final PlayerQuitEvent event) {
		final Player player = event.getPlayer();
		if (sessions.isConcealed(player.getUniqueId())) {
			event.setQuitMessage(null);
			identityPresentation.reveal(player);
		}
		// Runs after isConcealed is read, so that check sees the session before disconnect changes
		// it.
		sessions.disconnect(player.getUniqueId());
	}
}
