/* Stand-in for Curios' CuriosApi (Curios is not served): the Curios inventory of each entity, kept as long as the entity,
   plus setStack, a stand-in-only entry the stand-in server's "curio" line uses to put an item in a slot. */
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ItemHandler> HANDLERS = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {
    }

    /** The entity's Curios inventory (made empty on first use). */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return LazyOptional.of(() -> handler(entity));
    }

    /** Puts the stack in slot {@code index} of the slot type {@code type}, adding the type and growing it as needed. */
    public static void setStack(LivingEntity entity, String type, int index, ItemStack stack) {
        if (index < 0) throw new IllegalArgumentException("slot index " + index);
        StackHandler slots = handler(entity).types.computeIfAbsent(type, t -> new TypeHandler()).stacks;
        while (slots.stacks.size() <= index) slots.stacks.add(ItemStack.EMPTY);
        slots.setStackInSlot(index, stack);
    }

    private static ItemHandler handler(LivingEntity entity) {
        return HANDLERS.computeIfAbsent(entity, e -> new ItemHandler());
    }

    private static final class ItemHandler implements ICuriosItemHandler {
        final Map<String, TypeHandler> types = Collections.synchronizedMap(new LinkedHashMap<>());

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            synchronized (types) {
                return Collections.unmodifiableMap(new LinkedHashMap<>(types));
            }
        }

        @Override
        public int getSlots() {
            int total = 0;
            for (ICurioStacksHandler type : getCurios().values()) total += type.getStacks().getSlots();
            return total;
        }
    }

    private static final class TypeHandler implements ICurioStacksHandler {
        final StackHandler stacks = new StackHandler();

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }
    }

    private static final class StackHandler implements IDynamicStackHandler {
        final List<ItemStack> stacks = Collections.synchronizedList(new ArrayList<>());

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks.get(slot);
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks.set(slot, stack == null ? ItemStack.EMPTY : stack);
        }
    }
}
