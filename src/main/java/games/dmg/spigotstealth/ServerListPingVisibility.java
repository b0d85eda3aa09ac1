/*
 * Pure calculation that removes concealed players from a status response. The online count drops
 * by the size of the concealed set, the maximum passes through unchanged, and concealed UUIDs are
 * filtered out of the sample with their order kept.
 */
package games.dmg.spigotstealth;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Computes the status response after removing concealed players. */
public final class ServerListPingVisibility {
	private ServerListPingVisibility() {
	}

	public static Snapshot adjust(
			final int playersOnline,
			final int playersMaximum,
			final List<UUID> samplePlayerIds,
			final Set<UUID> concealedPlayerIds) {
		Objects.requireNonNull(samplePlayerIds, "samplePlayerIds");
		Objects.requireNonNull(concealedPlayerIds, "concealedPlayerIds");
		final List<UUID> visibleSample = samplePlayerIds.stream()
				.filter(playerId -> !concealedPlayerIds.contains(playerId))
				.toList();
		// Clamped at zero: for example, 3 online with 5 concealed gives 0 rather than -2.
		return new Snapshot(
				Math.max(0, playersOnline - concealedPlayerIds.size()),
				playersMaximum,
				visibleSample);
	}

	public record Snapshot(int playersOnline, int playersMaximum, List<UUID> samplePlayerIds) {
		public Snapshot {
			// List.copyOf makes the sample immutable and throws on a null list or null elements.
			samplePlayerIds = List.copyOf(samplePlayerIds);
		}
	}
}
