/* Stand-in for Curios' ICurioStacksHandler (Curios is not served): only the members SeekInventory's CuriosHandler reaches. */
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    /** The slots of this type. */
    IDynamicStackHandler getStacks();
}
