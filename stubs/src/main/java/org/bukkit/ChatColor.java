// Stand-in of the Bukkit API's ChatColor: colour codes are '§' and one character.
package org.bukkit;

public enum ChatColor {
    /**
     * Only GREEN and DARK_RED here; Bukkit's ChatColor has every colour and format code.
     */
    GREEN('a'), DARK_RED('4');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", "");
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }
}
