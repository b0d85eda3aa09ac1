/*
 * Runs the plugin against Mockito mocks of the server and ProtocolLib, capturing registered
 * listeners, runTask tasks and runTaskTimer timers so that tick() can run them on the test thread.
 * scenario() plays one session with a 1-second threshold: enable, join, gain invisibility, wait
 * past the threshold, quit and join again. The tests check its outcome, and main prints the
 * messages and the state.yml it leaves.
 */
package games.dmg.spigotstealth;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.utility.MinecraftVersion;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.junit.Test;

/** Plays the server and ProtocolLib around the plugin; {@code main} is the example. */
public final class SpigotStealthPluginTest {
	private static final String UNLOCKED = "Unlocked.";
	private static final String CONCEALED = "Concealed.";
	/**
	 * Each instance gets a fresh temporary folder, so each run starts without a state.yml.
	 */
	private final Path dataFolder = Files.createTempDirectory("spigot-stealth");
	/**
	 * Deep stubs reuse one mock per call chain, so the stealth team can be verified later.
	 */
	private final Server server = mock(Server.class, RETURNS_DEEP_STUBS);
	/**
	 * A spy runs the real onEnable and onDisable with the getters overridden below.
	 */
	private final SpigotStealthPlugin plugin = spy(new SpigotStealthPlugin());
	private final Player alex = mock(Player.class);
	private final UUID alexId = UUID.randomUUID();
	private final List<String> sent = new ArrayList<>();
	private final List<Object> listeners = new ArrayList<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final List<Consumer<? super BukkitTask>> timers = new ArrayList<>();

	public SpigotStealthPluginTest() throws Exception {
		MinecraftVersion.setCurrentVersion(new MinecraftVersion("1.21.4"));
		// ProtocolLibrary keeps its manager in a static field, which is set here to a mock by
		// reflection.
		final Field manager = ProtocolLibrary.class.getDeclaredField("manager");
		manager.setAccessible(true);
		manager.set(null, mock(ProtocolManager.class));
		when(alex.getName()).thenReturn("Alex");
		when(alex.getUniqueId()).thenReturn(alexId);
		doAnswer(call -> sent.add(call.getArgument(0))).when(alex).sendMessage(anyString());
		// doReturn is used because Collection<? extends Player> makes
		// when(...).thenReturn(List.of(alex)) fail to compile.
		doReturn(List.of(alex)).when(server).getOnlinePlayers();
		when(server.getPlayer(alexId)).thenReturn(alex);
		final PluginManager pluginManager = server.getPluginManager();
		doAnswer(call -> listeners.add(call.getArgument(0))).when(pluginManager).registerEvents(any(), any());
		final BukkitScheduler scheduler = server.getScheduler();
		doAnswer(call -> {
			tasks.add(call.getArgument(1));
			return null;
		}).when(scheduler).runTask(any(), any());
		doAnswer(call -> timers.add(call.getArgument(1))).when(scheduler).runTaskTimer(any(), any(), anyLong(), anyLong());
		doReturn(server).when(plugin).getServer();
		doReturn(dataFolder.toFile()).when(plugin).getDataFolder();
		doReturn(Logger.getLogger("SpigotStealth")).when(plugin).getLogger();
	}

	public static void main(final String[] args) throws Exception {
		final SpigotStealthPluginTest example = new SpigotStealthPluginTest();
		example.scenario();
		example.plugin.onDisable();
		System.out.println("Alex was sent: " + example.sent);
		System.out.println("state.yml:\n" + Files.readString(example.dataFolder.resolve("state.yml")));
	}

	@Test
	public void invisibleTimeUnlocksStealthAndTheNextLoginIsConcealed() throws Exception {
		final List<PlayerJoinEvent> joins = scenario();
		// The first join comes before any qualifying time, so only the second join is expected to
		// hide its message.
		verify(joins.get(0), never()).setJoinMessage(null);
		verify(joins.get(1)).setJoinMessage(null);
		tick();
		assertEquals(List.of(UNLOCKED, CONCEALED), sent);
		verify(server.getScoreboardManager().getMainScoreboard().getTeam("stealth")).addEntry("Alex");
		plugin.onDisable();
		// Reloads what onDisable saved: unlocked is expected to stay set and concealed to be
		// cleared.
		final PlayerStealthState saved = new YamlStealthStateRepository(dataFolder.resolve("state.yml")).load().player(alexId);
		assertTrue(saved.unlocked());
		assertFalse(saved.concealed());
	}

	@Test
	public void invalidConfigurationDisablesThePlugin() {
		// A threshold of 0 fails StealthSettings.from, which needs a positive number.
		enable(0);
		verify(server.getPluginManager()).disablePlugin(plugin);
	}

	@Test
	public void serverListPingLeavesConcealedPlayersOut() {
		final UUID visible = UUID.randomUUID();
		// Two players online, one concealed: the expected count is 1, the sample keeps only the
		// visible id, and the maximum stays 20.
		assertEquals(new ServerListPingVisibility.Snapshot(1, 20, List.of(visible)),
				ServerListPingVisibility.adjust(2, 20, List.of(alexId, visible), Set.of(alexId)));
	}

	private void enable(final int thresholdSeconds) {
		final FileConfiguration config = mock(FileConfiguration.class);
		when(config.getValues(true)).thenReturn(Map.of(
				"unlock-threshold-seconds", thresholdSeconds,
				"unlocked-message", UNLOCKED,
				"concealed-message", CONCEALED));
		doReturn(config).when(plugin).getConfig();
		plugin.onEnable();
	}

	private List<PlayerJoinEvent> scenario() throws Exception {
		enable(1);
		// Polls every 50 ms, for at most 100 rounds, until a task is queued.
		for (int waited = 0; tasks.isEmpty() && waited < 100; waited++) {
			Thread.sleep(50);
		}
		tick();
		final PlayerJoinEvent firstJoin = join();
		// Deep stubs make getNewEffect() non-null, which InvisibilityEffectListener treats as the
		// effect being applied.
		final EntityPotionEffectEvent invisible = mock(EntityPotionEffectEvent.class, RETURNS_DEEP_STUBS);
		when(invisible.getEntity()).thenReturn(alex);
		when(invisible.getModifiedType()).thenReturn(PotionEffectType.INVISIBILITY);
		listener(InvisibilityEffectListener.class).onPotionEffect(invisible);
		// Sleeps 1.1 seconds, past the unlock-threshold-seconds of 1 given by enable(1).
		Thread.sleep(1_100);
		tick();
		// A second tick runs the tasks that were queued while the first one ran.
		tick();
		final PlayerQuitEvent quit = mock(PlayerQuitEvent.class);
		when(quit.getPlayer()).thenReturn(alex);
		listener(StealthSessionListener.class).onQuit(quit);
		Thread.sleep(100);
		return List.of(firstJoin, join());
	}

	private PlayerJoinEvent join() {
		final PlayerJoinEvent join = mock(PlayerJoinEvent.class);
		when(join.getPlayer()).thenReturn(alex);
		listener(StealthSessionListener.class).onJoin(join);
		return join;
	}

	private <T> T listener(final Class<T> type) {
		// Returns the first captured listener of that type, and throws NoSuchElementException if
		// none was registered.
		return listeners.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	private void tick() {
		while (!tasks.isEmpty()) {
			tasks.poll().run();
		}
		// Each timer runs once per tick, with null as its BukkitTask.
		timers.forEach(timer -> timer.accept(null));
	}
}
