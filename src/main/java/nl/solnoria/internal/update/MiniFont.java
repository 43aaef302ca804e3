package nl.solnoria.internal.update;

public final class MiniFont {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL_CAPITALS = "ᴀʙᴄᴅᴇғɢʜɪᴊᴋʟᴍɴᴏᴘǫʀsᴛᴜᴠᴡxʏᴢ";

    private MiniFont() {
    }

    /**
     * Turns the letters a to z, either case, into small capitals. MiniMessage tags (<...>) are kept
     * as they are, so the text still parses.
     */
    public static String convert(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean inTag = false;
        for (char c : text.toCharArray()) {
            if (c == '<') inTag = true;
            else if (c == '>') inTag = false;
            int index = LETTERS.indexOf(Character.toLowerCase(c));
            result.append(inTag || index < 0 ? c : SMALL_CAPITALS.charAt(index));
        }
        return result.toString();
    }
}
