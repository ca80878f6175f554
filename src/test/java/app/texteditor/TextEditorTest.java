package app.texteditor;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.about.MainActivity;
import app.common.ViewIds2;
import app.dialog.FileActions;
import app.storage.ServerRepository;
import app.util.TestWait;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;

import app.util.StartedActivities;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening a text file shows it read in its own encoding; edit and save writes it back in that encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

    @Rule
    public final StartedActivities activities = new StartedActivities();

    @Test
    public void editsAndSavesInTheFilesEncoding() throws Exception {
        Charset latin1 = Charset.forName("ISO-8859-1");
        String text = "Über die Brücke gingen wir, während die Bäume im Frühling blühten. "
                + "Große Straßen, schöne Häuser und müde Füße gehören zur Reise.\n";
        File dir = new File(System.getProperty("java.io.tmpdir"), "text-" + System.nanoTime());
        dir.mkdirs();
        File file = new File(dir, "reise.txt");
        Files.write(file.toPath(), text.getBytes(latin1));

        MainActivity activity = activities.start(Robolectric.buildActivity(MainActivity.class));
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ServerInfo local = new ServerRepository(activity).getServerInfo("Local~InternalStorage");
        Metadata metadata = Metadata.createLocal(file.getPath(), false);
        new FileActions(activity, host, local, Metadata.createLocal(dir.getPath(), true),
                Collections.singletonList(metadata)).open(metadata);

        TestWait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment").getView() != null);
        TextEditorFragment editor = (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("TextReaderFragment");
        EditText field = editor.requireView().findViewById(ViewIds2.editorText);
        TestWait.until(() -> text.equals(field.getText().toString()));

        editor.requireView().findViewById(ViewIds2.editorEditButton).performClick();
        String edited = text + "Ende gut, alles gut - äöü.\n";
        field.setText(edited);
        editor.requireView().findViewById(ViewIds2.editorEditButton).performClick();
        TestWait.until(() -> file.length() == edited.length());
        assertEquals(edited, new String(Files.readAllBytes(file.toPath()), latin1));
    }
}
