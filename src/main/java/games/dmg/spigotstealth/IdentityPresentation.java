package games.dmg.spigotstealth;

import org.bukkit.entity.Player;

/** Hides and shows a player's identity to the other players. */
public interface IdentityPresentation {
	/**
	 * The listener calls this on a concealed join; it calls reveal on quit.
	 */
	void conceal(Player player);

	void reveal(Player player);
}
