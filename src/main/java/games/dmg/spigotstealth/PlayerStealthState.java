/*
 * Holds one player's saved stealth record as an immutable value; each with method returns a copy
 * that changes only the fields it names, and callers store that copy with StealthState.withPlayer.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

/** One player's saved stealth progress and session flags. */
public record PlayerStealthState(
		UUID playerId,
		String lastKnownName,
		Duration qualified,
		Instant qualifyingSince,
		boolean unlocked,
		boolean preparedLogin,
		boolean concealed) {
	public PlayerStealthState withLastKnownName(final String name) {
		return new PlayerStealthState(playerId, name, qualified, qualifyingSince, unlocked, preparedLogin, concealed);
	}

	/**
	 * QualifyingInvisibilityService.start sets this and stop clears it to null, so null means the
	 * player is not counting now.
	 */
	public PlayerStealthState withQualifyingSince(final Instant since) {
		return new PlayerStealthState(playerId, lastKnownName, qualified, since, unlocked, preparedLogin, concealed);
	}

	/**
	 * The arguments go to preparedLogin and concealed, in that order.
	 */
	public PlayerStealthState withSession(final boolean nextLoginPrepared, final boolean nowConcealed) {
		return new PlayerStealthState(playerId, lastKnownName, qualified, qualifyingSince, unlocked, nextLoginPrepared, nowConcealed);
	}

	public PlayerStealthState withProgress(final Duration time, final boolean nowUnlocked) {
		return new PlayerStealthState(playerId, lastKnownName, time, qualifyingSince, nowUnlocked, preparedLogin, concealed);
	}
}
