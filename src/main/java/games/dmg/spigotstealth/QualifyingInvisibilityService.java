/*
 * Adds each player's time under invisibility to their saved qualified duration. start stores a
 * nanoTime mark in lastCheckpoints. checkpoint and stop add the time since that mark through
 * StealthStateManager.update: checkpoint moves the mark to now, and stop removes it and clears
 * qualifyingSince. Reaching threshold sets unlocked and tells the notifier on that transition.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/** Counts each player's time under invisibility and unlocks stealth at the threshold. */
public final class QualifyingInvisibilityService {
	private final StealthStateManager stateManager;
	private final Duration threshold;
	private final LongSupplier nanoTime;
	private final BukkitUnlockNotifier notifier;
	private final Map<UUID, Long> lastCheckpoints = new ConcurrentHashMap<>();

	public QualifyingInvisibilityService(
			final StealthStateManager stateManager,
			final Duration threshold,
			final LongSupplier nanoTime,
			final BukkitUnlockNotifier notifier) {
		this.stateManager = stateManager;
		this.threshold = threshold;
		this.nanoTime = nanoTime;
		this.notifier = notifier;
	}

	public void start(final UUID playerId, final Instant since) {
		// putIfAbsent keeps a running count, so a repeated start resets neither the mark nor
		// qualifyingSince.
		if (lastCheckpoints.putIfAbsent(playerId, nanoTime.getAsLong()) == null) {
			stateManager.update(state -> state.withPlayer(state.player(playerId).withQualifyingSince(since)));
		}
	}

	public boolean isQualifying(final UUID playerId) {
		return lastCheckpoints.containsKey(playerId);
	}

	public Set<UUID> activePlayerIds() {
		return Set.copyOf(lastCheckpoints.keySet());
	}

	public CompletableFuture<Void> checkpoint(final UUID playerId) {
		final long now = nanoTime.getAsLong();
		// replace stores now only for a player who is counting and returns the old mark; otherwise
		// it returns null, and record then does nothing.
		return record(playerId, now, lastCheckpoints.replace(playerId, now), false);
	}

	public CompletableFuture<Void> stop(final UUID playerId) {
		return record(playerId, nanoTime.getAsLong(), lastCheckpoints.remove(playerId), true);
	}

	public CompletableFuture<Void> stopAll() {
		return CompletableFuture.allOf(activePlayerIds().stream().map(this::stop).toArray(CompletableFuture[]::new));
	}

	private CompletableFuture<Void> record(final UUID playerId, final long now, final Long lastCheckpoint, final boolean stopping) {
		if (lastCheckpoint == null) {
			return CompletableFuture.completedFuture(null);
		}
		final AtomicBoolean unlockedNow = new AtomicBoolean();
		final CompletableFuture<Void> saved = stateManager.update(state -> {
			final PlayerStealthState player = state.player(playerId);
			// Example: marks at 2,000,000,000 and 3,500,000,000 ns add 1.5 s.
			final Duration qualified = player.qualified().plusNanos(now - lastCheckpoint);
			final boolean unlocked = player.unlocked() || qualified.compareTo(threshold) >= 0;
			// True only on the update that crosses threshold, so a player who is already unlocked
			// is not notified again.
			unlockedNow.set(unlocked && !player.unlocked());
			final PlayerStealthState progressed = player.withProgress(qualified, unlocked);
			return state.withPlayer(stopping ? progressed.withQualifyingSince(null) : progressed);
		});
		// update applied the change on this thread before returning, so the flag is already set
		// here.
		if (unlockedNow.get()) {
			notifier.notifyUnlocked(playerId);
		}
		return saved;
	}
}
