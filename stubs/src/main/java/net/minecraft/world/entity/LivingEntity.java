/* Stand-in for Minecraft's native LivingEntity (no server can run here): the handle CraftPlayer.getHandle returns,
   one per player for the whole server run, which the Curios stand-in attaches slots to. */
package net.minecraft.world.entity;

public class LivingEntity {
}
