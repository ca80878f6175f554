// Stands for the tag reading of the maker's native library behind com.alrinex.ndklibs.TagLib, done with jaudiotagger.
package app.mediakit;

import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TagLib.class)
public class ShadowTagLib {

    /** Reads the tags of the file's first bytes; the name gives the format by its extension. */
    @Implementation
    public TagObject parseTags(byte[] data, String name) {
        TagObject tags = new TagObject();
        File tmp = null;
        try {
            tmp = File.createTempFile("tags", "." + FilenameUtils.getExtension(name));
            Files.write(tmp.toPath(), data);
            Tag tag = AudioFileIO.read(tmp).getTag();
            if (tag != null) {
                tags.title = tag.getFirst(FieldKey.TITLE);
                tags.artist = tag.getFirst(FieldKey.ARTIST);
                tags.album = tag.getFirst(FieldKey.ALBUM);
                Artwork art = tag.getFirstArtwork();
                tags.artworkData = art == null ? null : art.getBinaryData();
            }
        } catch (Exception ignored) {
            // unreadable or untagged data: no fields
        } finally {
            if (tmp != null) tmp.delete();
        }
        return tags;
    }
}
