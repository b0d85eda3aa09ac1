/*
 * Keeps an in-memory set of concealed online players alongside per-player session flags persisted
 * through StealthStateManager. Disconnect stops progression and then records whether the next
 * login should be concealed. Login consumes that flag, decides concealment and updates the set,
 * and endConcealment clears concealment while keeping the prepared flag. The set feeds the ping
 * listener, while isConcealed reads the persisted snapshot.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks concealed sessions and next-login concealment state. */
public final class StealthSessionService {
	private final StealthStateManager stateManager;
	private final QualifyingInvisibilityService progression;
	/**
	 * Concurrent set so the ping listener can copy it while logins and disconnects change it.
	 */
	private final Set<UUID> concealedOnlinePlayerIds = ConcurrentHashMap.newKeySet();

	public StealthSessionService(
			final StealthStateManager stateManager,
			final QualifyingInvisibilityService progression) {
		this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
		this.progression = Objects.requireNonNull(progression, "progression");
	}

	public CompletableFuture<Void> disconnect(final UUID playerId) {
		concealedOnlinePlayerIds.remove(playerId);
		// Captured before stop runs, so stopping progression cannot change the answer used below.
		final boolean qualifyingAtDisconnect = progression.isQualifying(playerId);
		return progression.stop(playerId).thenCompose(ignored ->
				stateManager.update(state -> {
					final PlayerStealthState player = state.player(playerId);
					// Disconnecting while qualifying prepares a concealed next login for unlocked players.
					final boolean prepareNextLogin = qualifyingAtDisconnect && player.unlocked();
					// Sets the prepared flag to the decision and clears concealed, because the
					// player is now offline.
					return state.withPlayer(player.withSession(prepareNextLogin, false));
				}));
	}

	public LoginTransition login(final UUID playerId, final String playerName) {
		// The decision made inside the update function is read straight after update returns, so
		// this relies on update applying the function before returning.
		final AtomicBoolean concealed = new AtomicBoolean();
		final CompletableFuture<Void> saved = stateManager.update(state -> {
			final PlayerStealthState player = state.player(playerId)
					.withLastKnownName(playerName);
			// Concealment needs both unlocked and prepared; withSession(false, conceal) then
			// clears the prepared flag, so one disconnect while qualifying conceals only the next
			// login.
			final boolean conceal = player.unlocked() && player.preparedLogin();
			concealed.set(conceal);
			return state.withPlayer(player.withSession(false, conceal)
					.withQualifyingSince(null));
		});
		if (concealed.get()) {
			concealedOnlinePlayerIds.add(playerId);
		} else {
			concealedOnlinePlayerIds.remove(playerId);
		}
		return new LoginTransition(concealed.get(), saved);
	}

	/** Ends concealment immediately but leaves the prepared next-login flag unchanged. */
	public CompletableFuture<Void> endConcealment(final UUID playerId) {
		concealedOnlinePlayerIds.remove(playerId);
		return stateManager.update(state -> {
			final PlayerStealthState player = state.player(playerId);
			return state.withPlayer(player.withSession(player.preparedLogin(), false));
		});
	}

	public boolean isConcealed(final UUID playerId) {
		return stateManager.snapshot().player(playerId).concealed();
	}

	public Set<UUID> concealedPlayerIds() {
		// Returns an immutable copy, so callers never see later changes to the live set.
		return Set.copyOf(concealedOnlinePlayerIds);
	}

	public record LoginTransition(boolean concealed, CompletableFuture<Void> saved) {
	}
}
