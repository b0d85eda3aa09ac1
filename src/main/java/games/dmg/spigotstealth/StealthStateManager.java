/*
 * Keeps the current StealthState in a volatile field that update replaces under the object lock.
 * After each change it queues a save of the latest state on a single-thread executor. load reads
 * the file off the caller's thread.
 */
package games.dmg.spigotstealth;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

/** Holds the current stealth state and saves it on one background thread. */
public final class StealthStateManager {
	private final YamlStealthStateRepository repository;
	private final ExecutorService saver = Executors.newSingleThreadExecutor();
	private volatile StealthState state;

	private StealthStateManager(final YamlStealthStateRepository repository, final StealthState state) {
		this.repository = repository;
		this.state = state;
	}

	public static CompletableFuture<StealthStateManager> load(final YamlStealthStateRepository repository) {
		return CompletableFuture.supplyAsync(() -> new StealthStateManager(repository, repository.load()));
	}

	public StealthState snapshot() {
		return state;
	}

	public synchronized CompletableFuture<Void> update(final UnaryOperator<StealthState> change) {
		state = change.apply(state);
		return save();
	}

	public CompletableFuture<Void> save() {
		// The task reads state when it runs, not when it is queued, so a save may also write later
		// changes.
		return CompletableFuture.runAsync(() -> repository.save(state), saver);
	}

	public void close() {
		save().join();
		saver.shutdown();
	}
}
