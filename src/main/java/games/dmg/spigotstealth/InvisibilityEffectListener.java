/*
 * Turns players' invisibility effect events into qualifying time: a new effect starts the count,
 * and a removal stops it and saves the time.
 */
package games.dmg.spigotstealth;

import java.time.Clock;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffectType;

/** Counts qualifying time while a player has the invisibility effect. */
public record InvisibilityEffectListener(QualifyingInvisibilityService progression, Clock clock) implements Listener {
	@EventHandler
	public void onPotionEffect(final EntityPotionEffectEvent event) {
		if (!(event.getEntity() instanceof Player player) || event.getModifiedType() != PotionEffectType.INVISIBILITY) {
			return;
		}
		// A null new effect means removal; start ignores players already counting, so a changed
		// effect keeps the running count.
		if (event.getNewEffect() == null) {
			progression.stop(player.getUniqueId());
		} else {
			progression.start(player.getUniqueId(), clock.instant());
		}
	}
}
