/* Stand-in for Curios' IDynamicStackHandler (Curios is not served): only the members SeekInventory's CuriosHandler reaches. */
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    /** The stack in the slot (the empty stack when the slot is empty). */
    ItemStack getStackInSlot(int slot);

    int getSlots();

    void setStackInSlot(int slot, ItemStack stack);
}
