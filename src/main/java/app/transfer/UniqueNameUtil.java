/*
 * Produces a name that no entry in a given list uses, by numbering the base name.
 */
package app.transfer;

import com.alrinex.fileexplorer.Metadata;

import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class UniqueNameUtil {

    // Appends "-N" to the base name until no item in the list has that name
    public static String uniqueName(List<Metadata> items, String name) {

        // The base name and extension are taken once from the requested name, so the number
        // replaces the previous one rather than stacking. For example, with "a.txt" and "a-1.txt"
        // taken, the loop reaches "a-2.txt", not "a-1-1.txt".
        String filename = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);

        int i = 0;
        // Each pass rescans the whole list, and the loop ends only when no entry matches the
        // candidate name exactly.
        while(true) {
            i++;

            boolean found = false;
            for(Metadata md : items) {
                if(md.getName().equals(name)) {
                    found = true;
                    break;
                }
            }
            if(found) {
                // A name with no extension gets only the number, for example "notes" becomes
                // "notes-1".
                name = ext.isEmpty()
                        ? String.format(Locale.getDefault(), "%s-%d", filename, i)
                        : String.format(Locale.getDefault(), "%s-%d.%s", filename, i, ext);
            }
            else {
                break;
            }
        }

        return name;
    }
}
