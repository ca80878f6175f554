package app.lyrics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LyricsLoaderTest {

    @Test
    public void readsTimedLinesInOrder() throws Exception {
        File file = File.createTempFile("song", ".lrc");
        file.deleteOnExit();
        Files.write(file.toPath(), ("[ar:Someone]\n[00:05.00]second\n[00:00.50][01:02.5]first and last\n")
                .getBytes(StandardCharsets.UTF_8));
        Lyrics lyrics = new LyricsLoader(null).load(file.getPath());
        assertEquals(3, lyrics.getLines().size());
        assertEquals(500, lyrics.getLines().get(0).getTime());
        assertEquals("first and last", lyrics.getLines().get(0).getText());
        assertEquals(5000, lyrics.getLines().get(1).getTime());
        assertEquals(62500, lyrics.getLines().get(2).getTime());
    }
}
