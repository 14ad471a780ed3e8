/*
 * Splits a string into display lines for a pixel width, measuring each line with an lcdui Font.
 */
package app.ui.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtils {

    // Breaks text into lines no wider than width, at spaces and line breaks.
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The <= lets the last word after the final separator still form a line, so "" yields one
        // empty line.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            // A word wider than width on its own still goes onto a line whole, because it is never
            // split.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // A '\n' always ends the line, even when more words would fit.
            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
