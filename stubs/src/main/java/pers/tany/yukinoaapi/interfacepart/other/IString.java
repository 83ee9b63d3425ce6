/* Stand-in for YukinoaAPI's IString (the library is not served): only the members SeekInventory calls. */
package pers.tany.yukinoaapi.interfacepart.other;

public final class IString {
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private IString() {
    }

    /** Turns &-colour codes (&a, &l, …) into §-codes; other ampersands stay. */
    public static String color(String text) {
        if (text == null) return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
