/*
 * Tells whether the Curios mod is on the server. Only the presence of its API class is checked,
 * without initializing it and without touching CuriosHandler, whose static initializer resolves
 * the whole reflective chain and may fail for other reasons.
 */
package com.caldato.seekinventory.curios;

public final class CuriosSupport {
    /**
     * Mods are loaded before plugins and cannot come or go while the server runs, so the answer is
     * looked up once.
     */
    private static final boolean AVAILABLE = classExists("top.theillusivec4.curios.api.CuriosApi");

    private CuriosSupport() {
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name, false, CuriosSupport.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
