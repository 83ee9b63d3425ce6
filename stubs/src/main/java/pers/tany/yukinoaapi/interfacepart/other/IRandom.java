/* Stand-in for YukinoaAPI's IRandom (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.other;

import java.security.SecureRandom;

public final class IRandom {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private IRandom() {
    }

    /** A random string of letters and digits of the given length. */
    public static String createRandomString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return out.toString();
    }
}
