/* Stand-in for Curios' ICuriosItemHandler (Curios is not served): only the members SeekInventory's CuriosHandler reaches. */
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** The slot types by identifier (e.g. "ring"). */
    Map<String, ICurioStacksHandler> getCurios();

    /** The number of slots of all types together. */
    int getSlots();
}
