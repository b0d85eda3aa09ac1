/*
 * Rewrites each outgoing server status response so that concealed players are neither counted nor
 * listed in its player sample. The ping is deep-cloned, and its online count and sample UUIDs go
 * through ServerListPingVisibility.adjust together with the concealed set from the supplier. The
 * adjusted clone is then written back into the same packet slot.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedServerPing;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

/** Keeps the server-list ping itself from advertising concealed players. */
public final class ProtocolLibServerListPingListener extends PacketAdapter {
	/**
	 * Queried again for every packet, so changes in concealment show up on the next ping without
	 * re-registering the listener.
	 */
	private final Supplier<Set<UUID>> concealedPlayerIds;

	public ProtocolLibServerListPingListener(
			final Plugin plugin,
			final Supplier<Set<UUID>> concealedPlayerIds) {
		// Registers for the status response that the server sends to pinging clients, not for
		// login or play packets.
		super(plugin, PacketType.Status.Server.SERVER_INFO);
		this.concealedPlayerIds = Objects.requireNonNull(concealedPlayerIds, "concealedPlayerIds");
	}

	@Override
	public void onPacketSending(final PacketEvent event) {
		final WrappedServerPing visiblePing = event.getPacket()
				.getServerPings()
				.read(0)
				.deepClone();
		// When the sample is hidden, an empty list goes to adjust, so only the online count is
		// lowered and the sample is left as it was.
		final boolean sampleVisible = visiblePing.isPlayersVisible();
		final List<WrappedGameProfile> samplePlayers = sampleVisible
				? visiblePing.getPlayers()
				: List.of();
		final Set<UUID> concealed = concealedPlayerIds.get();
		final ServerListPingVisibility.Snapshot visible = ServerListPingVisibility.adjust(
				visiblePing.getPlayersOnline(),
				visiblePing.getPlayersMaximum(),
				samplePlayers.stream().map(WrappedGameProfile::getUUID).toList(),
				concealed);
		// Turned into a set for lookups while filtering the profiles; the surviving profiles keep
		// their original sample order.
		final Set<UUID> visibleSampleIds = Set.copyOf(visible.samplePlayerIds());
		visiblePing.setPlayersOnline(visible.playersOnline());
		if (sampleVisible) {
			visiblePing.setPlayers(samplePlayers.stream()
					.filter(profile -> visibleSampleIds.contains(profile.getUUID()))
					.toList());
		}
		event.getPacket().getServerPings().write(0, visiblePing);
	}
}
