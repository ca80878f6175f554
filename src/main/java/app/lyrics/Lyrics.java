package app.lyrics;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one lyric file, in time order.
 */
public class Lyrics {
    private final List<LyricLine> lines = new ArrayList<>();

    public List<LyricLine> getLines() {
        return lines;
    }
}
