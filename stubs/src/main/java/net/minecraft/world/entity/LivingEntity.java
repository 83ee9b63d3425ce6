/* Stand-in for Minecraft's native LivingEntity (no server can run here): the handle CraftPlayer.getHandle returns,
   one per player for the whole server run, which the Curios stand-in attaches slots to. */
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity {
    private final UUID uuid;

    public LivingEntity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    @Override
    public String toString() {
        return "LivingEntity[" + uuid + "]";
    }
}
