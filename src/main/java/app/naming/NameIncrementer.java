/*
 * Produces the next name in a numbered sequence, returning null when there is no number it can
 * step. In incremental mode only the three-character extension changes. Otherwise the last run of
 * digits anywhere in the name is increased with carry and the rest is kept.
 */
package app.naming;

public class NameIncrementer {

    private static boolean isDigit(char value) {
        return value >= '0' && value <= '9';
    }

    public static String incrementName(String name, boolean incremental) {
        // Incremental mode needs a name longer than four characters with a dot fourth from the
        // end; anything else returns null.
        if (incremental) {
            int end = name.length();
            if (end > 4 && name.charAt(end - 4) == '.') {
                StringBuilder buffer = new StringBuilder();
                buffer.append(name, 0, end - 3);
                // Only the last two characters must be digits; the third is stepped when the carry
                // reaches it, e.g. x.r09 becomes x.r10 and x.r99 becomes x.s00.
                if (isDigit(name.charAt(end - 2)) && isDigit(name.charAt(end - 1))) {
                    char[] digits = new char[3];
                    name.getChars(end - 3, end, digits, 0);
                    int index = digits.length - 1;
                    // 58 is ':', the character following '9'
                    while (index >= 0 && ++digits[index] == 58) {
                        digits[index--] = '0';
                    }
                    buffer.append(digits);
                } else {
                    // A non-numeric extension such as x.rar restarts at x.r00.
                    buffer.append("r00");
                }
                return buffer.toString();
            }
            return null;
        } else {
            int end = name.length();
            int index = end - 1;
            // Scans back for the last digit; with none, index ends at -1 and the check below
            // returns null.
            while (index >= 0 && !isDigit(name.charAt(index))) {
                index--;
            }
            int digitEnd = index + 1;
            int digitStart = index - 1;
            while (digitStart >= 0 && isDigit(name.charAt(digitStart))) {
                digitStart--;
            }
            // Also null when the digit run starts at the first character, e.g. 12abc or 7.
            if (digitStart < 0) {
                return null;
            }
            digitStart++;
            StringBuilder buffer = new StringBuilder(end);
            buffer.append(name, 0, digitStart);
            char[] digits = new char[digitEnd - digitStart];
            name.getChars(digitStart, digitEnd, digits, 0);
            index = digits.length - 1;
            while (index >= 0 && ++digits[index] == 58) {
                digits[index--] = '0';
            }
            // The carry passed the leftmost digit, so a 1 is prefixed: file9.txt gives file10.txt
            // and a99b gives a100b.
            if (index < 0) {
                buffer.append('1');
            }
            buffer.append(digits);
            buffer.append(name, digitEnd, end);
            return buffer.toString();
        }
    }
}
