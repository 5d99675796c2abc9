// Stand-in for the Bukkit API: a mob choosing whom to go after.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public final class EntityTargetLivingEntityEvent extends CancellableEvent {

    private LivingEntity target;

    public EntityTargetLivingEntityEvent(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
