/* Stand-in for YukinoaAPI's GlassPaneUtil (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.realizationpart.item;

import org.bukkit.Material;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;

public final class GlassPaneUtil {
    /** Dye colours by number, in Minecraft's order. */
    private static final String[] COLOURS = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK", "GRAY",
            "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};

    private GlassPaneUtil() {
    }

    /** A builder of the stained glass pane of that colour number (0 white … 15 black). */
    public static ItemBuilder getGlassPane(int colour) {
        if (colour < 0 || colour >= COLOURS.length) throw new IllegalArgumentException("colour " + colour + " is not 0-15");
        return new ItemBuilder(Material.valueOf(COLOURS[colour] + "_STAINED_GLASS_PANE"));
    }
}
