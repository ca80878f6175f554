package photo.editor.ui;

import androidx.fragment.app.Fragment;

/**
 *  This is the base class for the editor fragments.
 */
public abstract class EditorFragment extends Fragment {
    /** Commit the changes made in the fragment to its edit state.
     */
    abstract void commitChanges();

}
