/* Stand-in for Forge's LazyOptional (Forge is not served): a value made on first use; only the members the Curios
   stand-in and SeekInventory's CuriosHandler use. */
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return new LazyOptional<>(supplier);
    }

    /** The value (made now if not yet), or empty when there is none. */
    public synchronized Optional<T> resolve() {
        if (value == null && supplier != null) value = supplier.get();
        return Optional.ofNullable(value);
    }
}
