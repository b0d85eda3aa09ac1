/*
 * Maps player ids to their records and copies the map on each change, so an earlier snapshot's map
 * is not altered.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The stealth state of every known player. */
public record StealthState(Map<UUID, PlayerStealthState> players) {
	public PlayerStealthState player(final UUID playerId) {
		// An unknown id gets a fresh zeroed record, which is not stored until it is passed to
		// withPlayer.
		return players.getOrDefault(playerId, new PlayerStealthState(playerId, null, Duration.ZERO, null, false, false, false));
	}

	public StealthState withPlayer(final PlayerStealthState player) {
		final Map<UUID, PlayerStealthState> copy = new HashMap<>(players);
		copy.put(player.playerId(), player);
		return new StealthState(copy);
	}
}
