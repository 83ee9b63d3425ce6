/*
 * Reads and writes the items in a player's Curios accessory slots through reflection into
 * CraftBukkit, the server's native entity and item classes, Forge and the Curios API. The static
 * initializer resolves every method once. Reads then go from the player handle to the Curios
 * capability, unwrapped from Optional or LazyOptional, then to a map of slot type IDs to stacks
 * handlers, then to each dynamic stack handler and its per-slot native stacks, which are copied to
 * Bukkit ItemStacks. Write methods are resolved separately, so a server without them can still
 * read. Every read and write needs initialization to have succeeded and must run on the main
 * server thread.
 */
package com.caldato.seekinventory.curios;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Curios 饰品系统支持（基于反射）
 * 使用反射与 Curios 兼容，避免编译时依赖
 */
public class CuriosHandler {

    /**
     * Reflective handles shared by every method; only the static initializer sets them, and they
     * may be invoked only while initialized is true.
     */
    private static Method getHandleMethod;
    private static Method asBukkitCopyMethod;
    private static Class<?> livingEntityClass;
    private static Method getCuriosInventoryMethod;
    private static Class<?> lazyOptionalClass;
    private static Method lazyOptionalResolveMethod;
    private static Method getCuriosMethod;
    private static Method handlerGetSlotsMethod;
    private static Method getStacksMethod;
    private static Method getStackInSlotMethod;
    private static Method dynamicGetSlotsMethod;
    /**
     * True only when every read-side lookup succeeded; validateReadContext rejects all reads and
     * writes otherwise.
     */
    private static boolean initialized = false;
    // 写入能力反射（asNMSCopy/setStackInSlot）可能在特殊版本缺失；失败不影响只读
    private static Method asNMSCopyMethod;
    private static Method setStackInSlotMethod;
    /**
     * Set only when both write-side lookups succeed; isEditSupported also checks initialized
     * because those lookups run only after the read-side ones.
     */
    private static boolean editSupported = false;

    static {
        try {
            // The CraftBukkit server class sits in a versioned package, so the fourth
            // dot-separated segment of its package name is used to build the CraftPlayer and
            // CraftItemStack class names; fewer than four segments aborts initialization.
            String packageName = Bukkit.getServer().getClass().getPackage().getName();
            String[] packageParts = packageName.split("\\.");
            if (packageParts.length < 4 || packageParts[3] == null || packageParts[3].isEmpty()) {
                throw new IllegalStateException("无法识别 CraftBukkit 版本化包路径: " + packageName);
            }
            String version = packageParts[3];

            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
            getHandleMethod = craftPlayerClass.getMethod("getHandle");

            Class<?> craftItemStackClass = Class.forName("org.bukkit.craftbukkit." + version + ".inventory.CraftItemStack");
            // Native ItemStack and LivingEntity are looked up by unversioned names; only the
            // CraftBukkit classes use the version segment.
            Class<?> nmsItemStackClass = Class.forName("net.minecraft.world.item.ItemStack");
            asBukkitCopyMethod = craftItemStackClass.getMethod("asBukkitCopy", nmsItemStackClass);

            livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity");
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", livingEntityClass);
            // unwrapOptional needs this class and its resolve method to unwrap the Forge lazy
            // wrapper returned by the capability getter.
            lazyOptionalClass = Class.forName("net.minecraftforge.common.util.LazyOptional");
            lazyOptionalResolveMethod = lazyOptionalClass.getMethod("resolve");

            Class<?> itemHandlerClass = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            getCuriosMethod = itemHandlerClass.getMethod("getCurios");
            handlerGetSlotsMethod = itemHandlerClass.getMethod("getSlots");

            Class<?> stacksHandlerClass = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            getStacksMethod = stacksHandlerClass.getMethod("getStacks");

            Class<?> dynamicHandlerClass = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
            getStackInSlotMethod = dynamicHandlerClass.getMethod("getStackInSlot", int.class);
            dynamicGetSlotsMethod = dynamicHandlerClass.getMethod("getSlots");
            // Set before the write-side lookups, so a failure there leaves reading enabled.
            initialized = true;

            // 写入能力单独初始化，失败仅禁用编辑（fail-safe），不影响只读
            try {
                // A failure in this inner block only disables editing and never reaches the outer
                // catch.
                asNMSCopyMethod = craftItemStackClass.getMethod("asNMSCopy", ItemStack.class);
                setStackInSlotMethod = dynamicHandlerClass.getMethod("setStackInSlot", int.class, nmsItemStackClass);
                editSupported = true;
            } catch (Throwable t) {
                editSupported = false;
                Bukkit.getLogger().warning("[SeekInventory] Curios 写回入口初始化失败，饰品栏只能查看不能编辑: " + describeThrowable(t));
            }
        } catch (Throwable t) {
            // Any read-side failure, including a missing class when Curios or Forge is absent,
            // leaves initialized false and only logs a warning, so callers should check
            // isInitialized before reading.
            initialized = false;
            Bukkit.getLogger().warning("[SeekInventory] Curios 反射初始化失败: " + describeThrowable(t));
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns only non-empty items, flattened across all slot types in the map's own iteration
     * order and without slot positions; getCurioSlots provides positions.
     */
    public static List<ItemStack> getCuriosItems(Player player) {
        validateReadContext(player);
        List<ItemStack> result = new ArrayList<>();

        try {
            Object handler = getCuriosHandler(player);
            Object curiosObj = getCuriosMethod.invoke(handler);
            if (!(curiosObj instanceof Map)) {
                throw new IllegalStateException("ICuriosItemHandler#getCurios 返回了非 Map 类型: " + className(curiosObj));
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> curios = (Map<String, Object>) curiosObj;
            int failedSlots = 0;
            String firstFailure = null;

            for (Map.Entry<String, Object> entry : curios.entrySet()) {
                Object stacksHandler = entry.getValue();
                if (stacksHandler == null) {
                    continue;
                }

                Object dynamicStacks = getStacksMethod.invoke(stacksHandler);
                if (dynamicStacks == null) {
                    continue;
                }

                // A negative count aborts the whole read with an IllegalStateException, which the
                // outer catch passes through unwrapped.
                int slots = ((Number) dynamicGetSlotsMethod.invoke(dynamicStacks)).intValue();
                if (slots < 0) {
                    throw new IllegalStateException("Curios 槽位数量非法: " + slots + "，类型=" + entry.getKey());
                }

                for (int i = 0; i < slots; i++) {
                    // Errors on one slot are counted and skipped so the other slots are still
                    // read; only the first failure's details are kept for the warning.
                    try {
                        Object nmsStack = getStackInSlotMethod.invoke(dynamicStacks, i);
                        if (nmsStack == null) {
                            continue;
                        }

                        // asBukkitCopy is static, hence the null receiver; AIR stacks and stacks
                        // with an amount of zero or less are dropped.
                        ItemStack bukkitStack = (ItemStack) asBukkitCopyMethod.invoke(null, nmsStack);
                        if (bukkitStack == null || bukkitStack.getType() == Material.AIR || bukkitStack.getAmount() <= 0) {
                            continue;
                        }

                        result.add(bukkitStack);
                    } catch (Exception e) {
                        failedSlots++;
                        if (firstFailure == null) {
                            firstFailure = "类型=" + entry.getKey() + ", 槽位=" + i + ", 原因=" + describeThrowable(e);
                        }
                    }
                }
            }

            // Example: if two slots of one type throw, all other items are still returned and a
            // single warning reports 2 failures with the first slot's type and index.
            if (failedSlots > 0) {
                Bukkit.getLogger().warning(
                        "[SeekInventory] 玩家 " + player.getName() + " 的 Curios 有 "
                                + failedSlots + " 个槽位读取失败，已跳过；首次失败: " + firstFailure
                );
            }
        } catch (IllegalStateException e) {
            // The method's own IllegalStateExceptions are rethrown unchanged so their messages
            // stay readable; any other exception, such as a reflective invocation error, is
            // wrapped with its root cause.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("获取玩家 " + player.getName() + " 的 Curios 饰品失败: " + describeThrowable(e), e);
        }

        return result;
    }

    /**
     * 获取 Curios 槽位总数
     */
    public static int getCuriosSlotCount(Player player) {
        // Unlike the read methods, this one logs and returns 0 when reflection is uninitialized,
        // when called off the main thread, or on any failure; only a null player throws.
        if (player == null) {
            throw new IllegalArgumentException("player 不能为 null");
        }

        if (!initialized) {
            Bukkit.getLogger().warning("[SeekInventory] 无法统计 Curios 槽位：反射处理器未初始化");
            return 0;
        }

        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getLogger().warning("[SeekInventory] 无法统计 Curios 槽位：调用发生在异步线程");
            return 0;
        }

        try {
            Object handler = getCuriosHandler(player);
            // Reads the total directly from the capability handler instead of summing the per-type
            // handlers.
            return ((Number) handlerGetSlotsMethod.invoke(handler)).intValue();
        } catch (Exception e) {
            Bukkit.getLogger().warning("[SeekInventory] 获取玩家 " + player.getName() + " 的 Curios 槽位数量失败: " + describeThrowable(e));
            return 0;
        }
    }

    /**
     * Curios 单个槽位视图（只读快照）
     * identifier 为原始类型 ID
     */
    public static final class CurioSlot {
        /**
         * Instances are built only inside this class; identifier is the curios map key and index
         * is the position in that type's dynamic handler, the same pair setCurio takes to write
         * back.
         */
        private final String identifier;
        private final int index;
        private final ItemStack item;

        CurioSlot(String identifier, int index, ItemStack item) {
            this.identifier = identifier;
            this.index = index;
            this.item = item;
        }

        public String getIdentifier() {
            return identifier;
        }

        public int getIndex() {
            return index;
        }

        /** 可能为 null（该槽位为空） */
        public ItemStack getItem() {
            return item;
        }
    }

    /** Curios 写回能力是否可用（编辑器用于决定饰品栏可否编辑） */
    public static boolean isEditSupported() {
        return initialized && editSupported;
    }

    /**
     * 为编辑器生成饰品槽位快照（按类型 ID、槽位索引排序，稳定顺序）
     */
    public static List<CurioSlot> getCurioSlots(Player player) {
        validateReadContext(player);
        List<CurioSlot> result = new ArrayList<>();
        try {
            // Copying into a TreeMap sorts by type ID, and slots are added in index order, so for
            // types a and b with 2 and 1 slots the result is a#0, a#1, b#0 on every call.
            Map<String, Object> curios = new TreeMap<>(getCuriosMap(player));
            for (Map.Entry<String, Object> entry : curios.entrySet()) {
                Object dynamicStacks = entry.getValue() == null ? null : getStacksMethod.invoke(entry.getValue());
                if (dynamicStacks == null) {
                    continue;
                }
                int slots = ((Number) dynamicGetSlotsMethod.invoke(dynamicStacks)).intValue();
                // Empty slots are kept with a null item so every position appears; unlike
                // getCuriosItems, an error on any slot aborts the whole call.
                for (int i = 0; i < slots; i++) {
                    ItemStack item = null;
                    Object nmsStack = getStackInSlotMethod.invoke(dynamicStacks, i);
                    if (nmsStack != null) {
                        ItemStack bukkitStack = (ItemStack) asBukkitCopyMethod.invoke(null, nmsStack);
                        if (bukkitStack != null && bukkitStack.getType() != Material.AIR && bukkitStack.getAmount() > 0) {
                            item = bukkitStack;
                        }
                    }
                    result.add(new CurioSlot(entry.getKey(), i, item));
                }
            }
            return result;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("读取玩家 " + player.getName() + " 的 Curios 槽位失败: " + describeThrowable(e), e);
        }
    }

    /**
     * 将物品写入指定饰品槽位
     */
    public static void setCurio(Player player, String identifier, int index, ItemStack item) {
        // The read context is checked before write support, so a null player or uninitialized
        // reflection fails before any lookup.
        validateReadContext(player);
        if (!editSupported) {
            throw new IllegalStateException("Curios 写回入口未初始化");
        }
        try {
            // An unknown identifier, or a type with no dynamic handler, is rejected before
            // anything is written.
            Object stacksHandler = getCuriosMap(player).get(identifier);
            Object dynamicStacks = stacksHandler == null ? null : getStacksMethod.invoke(stacksHandler);
            if (dynamicStacks == null) {
                throw new IllegalStateException("饰品类型不存在: " + identifier);
            }
            int slots = ((Number) dynamicGetSlotsMethod.invoke(dynamicStacks)).intValue();
            // The index must be below the current slot count: with 2 slots only 0 and 1 are
            // accepted.
            if (index < 0 || index >= slots) {
                throw new IllegalStateException("饰品槽位不存在: " + identifier + "#" + index);
            }
            // null 视为空物品（AIR）
            ItemStack source = item == null ? new ItemStack(Material.AIR) : item;
            // The Bukkit stack is converted to a native stack before it is stored; a null item
            // becomes AIR, which empties the slot.
            Object nmsStack = asNMSCopyMethod.invoke(null, source);
            setStackInSlotMethod.invoke(dynamicStacks, index, nmsStack);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("写入玩家 " + player.getName() + " 的 Curios 槽位失败: " + describeThrowable(e), e);
        }
    }

    /**
     * Used by getCurioSlots and setCurio; it returns the capability's own map, so getCurioSlots
     * copies it before sorting.
     */
    private static Map<String, Object> getCuriosMap(Player player) throws Exception {
        Object handler = getCuriosHandler(player);
        Object curiosObj = getCuriosMethod.invoke(handler);
        if (!(curiosObj instanceof Map)) {
            throw new IllegalStateException("ICuriosItemHandler#getCurios 返回了非 Map 类型: " + className(curiosObj));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> curios = (Map<String, Object>) curiosObj;
        return curios;
    }

    private static Object getCuriosHandler(Player player) throws Exception {
        // The handle must be a native LivingEntity because the Curios getter was resolved with
        // that parameter type.
        Object nmsPlayer = getHandleMethod.invoke(player);
        if (!livingEntityClass.isInstance(nmsPlayer)) {
            throw new IllegalStateException("无法取得有效的 NMS LivingEntity: " + className(nmsPlayer));
        }

        Object optionalObj = getCuriosInventoryMethod.invoke(null, nmsPlayer);
        // A null or empty wrapper means the player has no Curios capability attached, which is
        // reported as an IllegalStateException.
        Object handler = unwrapOptional(optionalObj);
        if (handler == null) {
            throw new IllegalStateException("玩家 Curios capability 不存在或尚未附加");
        }
        return handler;
    }

    private static Object unwrapOptional(Object optionalObj) throws Exception {
        if (optionalObj == null) {
            return null;
        }

        // Accepts a plain java.util.Optional or the Forge LazyOptional, whose resolve must yield
        // an Optional; any other wrapper type throws.
        if (optionalObj instanceof Optional) {
            Optional<?> optional = (Optional<?>) optionalObj;
            return optional.isPresent() ? optional.get() : null;
        }

        if (lazyOptionalClass != null && lazyOptionalClass.isInstance(optionalObj)) {
            Object resolvedObj = lazyOptionalResolveMethod.invoke(optionalObj);
            if (!(resolvedObj instanceof Optional)) {
                throw new IllegalStateException("LazyOptional#resolve 返回了非 Optional 类型: " + className(resolvedObj));
            }
            Optional<?> resolved = (Optional<?>) resolvedObj;
            return resolved.isPresent() ? resolved.get() : null;
        }

        throw new IllegalStateException("CuriosApi#getCuriosInventory 返回了不支持的包装类型: " + optionalObj.getClass().getName());
    }

    /**
     * Shared guard for every read and write: a null player raises IllegalArgumentException, while
     * missing reflection or a call off the main thread raises IllegalStateException.
     */
    private static void validateReadContext(Player player) {
        if (player == null) {
            throw new IllegalArgumentException("player 不能为 null");
        }

        if (!initialized) {
            throw new IllegalStateException("Curios 反射处理器未初始化，请查看更早的控制台错误");
        }

        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Curios capability 只能在服务器主线程读取");
        }
    }

    private static String className(Object object) {
        return object == null ? "null" : object.getClass().getName();
    }

    /**
     * Reports the deepest cause, which gets past reflective InvocationTargetException wrappers to
     * the real error; the walk stops at a cause that refers to itself, and the class name alone is
     * used when the message is null or empty.
     */
    private static String describeThrowable(Throwable throwable) {
        if (throwable == null) {
            return "Unknown";
        }

        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }

        String message = current.getMessage();
        if (message == null || message.isEmpty()) {
            return current.getClass().getName();
        }

        return current.getClass().getName() + ": " + message;
    }
}
