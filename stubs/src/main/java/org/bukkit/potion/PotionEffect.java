// Stand-in for the Bukkit API: an effect with its length (-1: until removed) and strength.
package org.bukkit.potion;

public final class PotionEffect {

    private final PotionEffectType type;
    private final int amplifier;

    /**
     * Duration and flags are dropped, unlike Bukkit.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier,
                        boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
