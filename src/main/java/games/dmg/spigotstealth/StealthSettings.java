/*
 * Builds settings from the config's values, throwing IllegalArgumentException at the first invalid
 * entry instead of returning partial settings.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.util.Map;

/** The validated {@code config.yml}. */
public record StealthSettings(Duration unlockThreshold, String unlockedMessage, String concealedMessage) {
	public static StealthSettings from(final Map<String, Object> values) {
		// Only an Integer passes, so 1.5 or a quoted "60" is rejected, as are 0 and negative
		// numbers.
		if (!(values.get("unlock-threshold-seconds") instanceof Integer seconds) || seconds <= 0) {
			throw new IllegalArgumentException("unlock-threshold-seconds must be a positive whole number");
		}
		return new StealthSettings(
				Duration.ofSeconds(seconds),
				message(values, "unlocked-message"),
				message(values, "concealed-message"));
	}

	private static String message(final Map<String, Object> values, final String key) {
		// A missing key, a non-string value and a whitespace-only message all fail.
		if (!(values.get(key) instanceof String message) || message.isBlank()) {
			throw new IllegalArgumentException(key + " must not be blank");
		}
		return message;
	}
}
