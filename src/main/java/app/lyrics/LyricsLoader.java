package app.lyrics;

import android.content.Context;

import app.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Reads an .lrc file. "[01:02.50]text" gives a line at 62500 ms; a line with several time tags
 * gives one line per tag; tags such as "[ar:Name]" are skipped and untagged text gets time -1.
 */
public class LyricsLoader {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    private static final Pattern OTHER_TAG = Pattern.compile("^\\[[a-zA-Z]+:.*\\]$");

    private final Context context;

    public LyricsLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the file cannot be read.
     */
    public Lyrics load(String path) {
        String content;
        try {
            content = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return null;
        }
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        Lyrics lyrics = new Lyrics();
        for (String raw : content.split("\\r?\\n|\\r")) {
            String line = raw.trim();
            if (line.isEmpty() || OTHER_TAG.matcher(line).matches()) {
                continue;
            }
            Matcher m = TIME_TAG.matcher(line);
            int end = 0;
            List<Long> times = new ArrayList<>();
            while (m.find() && m.start() == end) {
                long ms = Long.parseLong(m.group(1)) * 60000L + Long.parseLong(m.group(2)) * 1000L;
                if (m.group(3) != null) {
                    String frac = (m.group(3) + "00").substring(0, 3);
                    ms += Long.parseLong(frac);
                }
                times.add(ms);
                end = m.end();
            }
            String text = line.substring(end).trim();
            if (times.isEmpty()) {
                lyrics.getLines().add(new LyricLine(-1, text));
            }
            for (Long t : times) {
                lyrics.getLines().add(new LyricLine(t, text));
            }
        }
        // Stable sort, so lines with the same time keep their file order.
        lyrics.getLines().sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
        return lyrics;
    }
}
