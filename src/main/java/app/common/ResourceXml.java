package app.common;

import com.alrinex.fileexplorer.R;

public final class ResourceXml {
    public static final int cameraPreferences = R.xml.camera_preferences;
    public static final int generalPreferences = R.xml.general_preferences;
    public static final int slideshowPreferences = R.xml.slideshow_preferences;
    public static final int storagePreferences = R.xml.storage_preferences;
    public static final int textPreferences = R.xml.text_preferences;
    public static final int videoPreferences = R.xml.video_preferences;
}
