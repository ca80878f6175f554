package app.lyrics;

/**
 * One line of an .lrc file: its start time in milliseconds (-1 when the line has no time tag) and
 * its text.
 */
public class LyricLine {
    private final long time;
    private final String text;

    public LyricLine(long time, String text) {
        this.time = time;
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }
}
