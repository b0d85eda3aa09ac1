// Bukkit API stand-in.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
public interface EntityPotionEffectEvent {
	Entity getEntity();
	PotionEffectType getModifiedType();
	PotionEffect getNewEffect();
}
