/*
 * Reads and writes the whole stealth state as one YAML map from each player's UUID string to a
 * six-item list: name, qualified duration, qualifyingSince instant or null, then unlocked,
 * preparedLogin and concealed.
 */
package games.dmg.spigotstealth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

/** Stores the stealth state in a YAML file. */
public record YamlStealthStateRepository(Path file) {
	public StealthState load() {
		// A missing file loads as no players.
		if (Files.notExists(file)) {
			return new StealthState(Map.of());
		}
		final Map<UUID, PlayerStealthState> players = new HashMap<>();
		try {
			new Yaml().<Map<String, List<Object>>>load(Files.readString(file)).forEach((id, values) -> {
				// Only qualifyingSince is checked for null before parsing; the duration string
				// parses back, e.g. PT1.5S becomes 1.5 seconds.
				final String since = (String) values.get(2);
				players.put(UUID.fromString(id), new PlayerStealthState(
						UUID.fromString(id),
						(String) values.get(0),
						Duration.parse((String) values.get(1)),
						since == null ? null : Instant.parse(since),
						(Boolean) values.get(3),
						(Boolean) values.get(4),
						(Boolean) values.get(5)));
			});
		} catch (final IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return new StealthState(players);
	}

	public void save(final StealthState state) {
		final Map<String, List<Object>> stored = new HashMap<>();
		// Arrays.asList is used because the name and qualifyingSince can be null, which List.of
		// rejects.
		state.players().forEach((id, player) -> stored.put(id.toString(), Arrays.asList(
				player.lastKnownName(),
				player.qualified().toString(),
				Objects.toString(player.qualifyingSince(), null),
				player.unlocked(),
				player.preparedLogin(),
				player.concealed())));
		try {
			// Creates the parent folders first, so saving into a new data folder works.
			Files.createDirectories(file.getParent());
			Files.writeString(file, new Yaml().dump(stored));
		} catch (final IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}
