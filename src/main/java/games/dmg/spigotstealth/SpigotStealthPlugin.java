/*
 * Drives the plugin lifecycle. On enable it validates the configuration, loads persisted state
 * asynchronously, and then, on the main thread, builds progression, sessions, identity
 * presentation, the ping listener and event listeners, and schedules periodic checkpoints and
 * saves. On disable it unregisters packet listeners, reveals concealed online players and ends
 * their concealment, stops progression, and closes the state manager if loading succeeded. Fields
 * stay null until their step has run, so onDisable checks each one before using it.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Bukkit lifecycle owner for the complete stealth plugin. */
public final class SpigotStealthPlugin extends JavaPlugin {
	/**
	 * Kept so that onDisable can close the manager, but only when the load completed normally.
	 */
	private CompletableFuture<StealthStateManager> stateManagerFuture;
	private StealthSettings settings;
	private QualifyingInvisibilityService progression;
	private StealthSessionService sessions;
	private IdentityPresentation identityPresentation;
	private ProtocolManager protocolManager;

	@Override
	public void onEnable() {
		saveDefaultConfig();
		try {
			settings = StealthSettings.from(getConfig().getValues(true));
		} catch (final IllegalArgumentException exception) {
			getLogger().severe("Invalid Spigot Stealth configuration: " + exception.getMessage());
			// Returning here skips state loading, so every later field stays null for onDisable.
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		final Path stateFile = getDataFolder().toPath().resolve("state.yml");
		stateManagerFuture = StealthStateManager.load(new YamlStealthStateRepository(stateFile));
		// The future may complete off the main thread, so both the disable call and the rest of
		// setup are passed to the scheduler.
		stateManagerFuture.whenComplete((manager, failure) -> {
			if (failure != null) {
				getLogger().severe("Unable to load Spigot Stealth state: " + rootMessage(failure));
				getServer().getScheduler().runTask(this, () ->
						getServer().getPluginManager().disablePlugin(this));
				return;
			}
			getServer().getScheduler().runTask(this, () -> finishInitialization(manager));
		});
	}

	@Override
	public void onDisable() {
		if (protocolManager != null) {
			protocolManager.removePacketListeners(this);
		}
		// Both are set only in finishInitialization; a failed or still-pending load leaves them
		// null and skips the reveal loop.
		if (identityPresentation != null && sessions != null) {
			for (final Player player : getServer().getOnlinePlayers()) {
				if (sessions.isConcealed(player.getUniqueId())) {
					identityPresentation.reveal(player);
					sessions.endConcealment(player.getUniqueId());
				}
			}
		}
		if (progression != null) {
			// join holds up shutdown until the future from stopAll completes.
			progression.stopAll().join();
		}
		// Calling join on an unfinished future would block, and on a failed one it would throw, so
		// both cases skip close.
		if (stateManagerFuture != null
				&& stateManagerFuture.isDone()
				&& !stateManagerFuture.isCompletedExceptionally()) {
			stateManagerFuture.join().close();
		}
	}

	/** Returns the validated configuration used for this lifecycle. */
	public StealthSettings settings() {
		return settings;
	}

	private void finishInitialization(final StealthStateManager manager) {
		final Consumer<Runnable> mainThread = runnable -> getServer().getScheduler().runTask(this, runnable);
		final BukkitUnlockNotifier notifier = new BukkitUnlockNotifier(
				getServer()::getPlayer,
				mainThread,
				settings.unlockedMessage());
		progression = new QualifyingInvisibilityService(
				manager,
				settings.unlockThreshold(),
				System::nanoTime,
				notifier);
		sessions = new StealthSessionService(manager, progression);
		protocolManager = ProtocolLibrary.getProtocolManager();
		identityPresentation = new BukkitIdentityPresentation(
				Objects.requireNonNull(getServer().getScoreboardManager(), "scoreboard manager").getMainScoreboard());
		protocolManager.addPacketListener(new ProtocolLibServerListPingListener(this, sessions::concealedPlayerIds));

		getServer().getPluginManager().registerEvents(
				new InvisibilityEffectListener(progression, Clock.systemUTC()), this);
		getServer().getPluginManager().registerEvents(
				new StealthSessionListener(sessions, identityPresentation, settings.concealedMessage()), this);

		// Runs every 20 ticks (one second at the normal 20 ticks per second) to checkpoint each
		// active player; the 6_000-tick save below runs every five minutes at that rate.
		getServer().getScheduler().runTaskTimer(this, ignored -> {
			for (final UUID playerId : progression.activePlayerIds()) {
				logSaveFailure(progression.checkpoint(playerId));
			}
		}, 20L, 20L);
		getServer().getScheduler().runTaskTimer(this, ignored ->
				logSaveFailure(manager.save()), 6_000L, 6_000L);

		getLogger().info("Spigot Stealth enabled");
	}

	/**
	 * Only attaches logging; the future is not awaited, so a failed save neither blocks nor
	 * cancels the timer that started it.
	 */
	private void logSaveFailure(final CompletableFuture<Void> save) {
		save.exceptionally(failure -> {
			getLogger().severe("Unable to save Spigot Stealth state: " + rootMessage(failure));
			return null;
		});
	}

	private static String rootMessage(final Throwable throwable) {
		Throwable current = throwable;
		// Unwraps nested CompletionException layers, for example
		// CompletionException(IOException("disk full")) yields "disk full"; if the message is
		// null, the simple class name is used instead.
		while (current instanceof CompletionException && current.getCause() != null) {
			current = current.getCause();
		}
		return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
	}
}
