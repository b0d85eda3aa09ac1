/*
 * Conceals a player by adding their name to the scoreboard team stealth and reveals them by
 * removing it; team() creates that team when it is absent.
 */
package games.dmg.spigotstealth;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Hides concealed players' name tags through the scoreboard team {@code stealth}. */
public record BukkitIdentityPresentation(Scoreboard scoreboard) implements IdentityPresentation {
	@Override
	public void conceal(final Player player) {
		team().addEntry(player.getName());
	}

	@Override
	public void reveal(final Player player) {
		team().removeEntry(player.getName());
	}

	private Team team() {
		Team team = scoreboard.getTeam("stealth");
		if (team == null) {
			team = scoreboard.registerNewTeam("stealth");
			// Set only when the team is created, so an existing stealth team keeps its own
			// options.
			team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
		}
		return team;
	}
}
