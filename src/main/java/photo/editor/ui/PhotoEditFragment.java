package photo.editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.StorageProtocol;
import app.dialog.FileActionDialogFragment;
import app.gallery.ScaledImageLoader;
import app.prefs.BackgroundTasks;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import filters.GpuFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * The photo editor: a crop page and a filter page over a screen-sized preview. Save applies the
 * recorded crop states and filters to the full image, writes it over the file (the local copy,
 * uploaded again, for remote servers) and reports true to the listener.
 */
public class PhotoEditFragment extends DialogFragment {
    private final ServerInfo serverInfo;
    private final Metadata metadata;
    private final EditState editState = new EditState();
    private FileActionDialogFragment.OnItemActionListener listener;
    private Bitmap preview;
    private EditorFragment current;
    private int containerId;
    private ProgressBar progressBar;

    public PhotoEditFragment() {
        this(null, null);
    }

    public PhotoEditFragment(ServerInfo serverInfo, Metadata metadata) {
        this.serverInfo = serverInfo;
        this.metadata = metadata;
    }

    public void setListener(FileActionDialogFragment.OnItemActionListener listener) {
        this.listener = listener;
    }

    private Button addButton(LinearLayout bar, CharSequence text, View.OnClickListener onClick) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        addButton(bar, getString(android.R.string.cancel), v -> dismiss());
        addButton(bar, "Crop", v -> showPage(true));
        addButton(bar, "Filter", v -> showPage(false));
        addButton(bar, getString(android.R.string.ok), v -> save());
        root.addView(bar);
        progressBar = new ProgressBar(context);
        root.addView(progressBar);
        FrameLayout frame = new FrameLayout(context);
        containerId = View.generateViewId();
        frame.setId(containerId);
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (metadata == null) {
            dismiss();
            return;
        }
        ScaledImageLoader loader = new ScaledImageLoader(requireContext(), serverInfo, metadata);
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            @Override
            public void runInBackground() {
                Bitmap full = loader.getFileBitmap();
                if (full != null) {
                    editState.setImageWidth(full.getWidth());
                    editState.setImageHeight(full.getHeight());
                    full.recycle();
                    preview = loader.getScreenBitmap();
                }
            }

            @Override
            public void onComplete() {
                progressBar.setVisibility(View.GONE);
                if (preview == null) {
                    dismiss();
                    return;
                }
                showPage(true);
            }
        });
    }

    /**
     * Commits the page shown so far; leaving the crop page crops the preview, so the next page
     * starts from the cropped image.
     */
    private void showPage(boolean crop) {
        if (preview == null || !isAdded()) {
            return;
        }
        if (current != null) {
            current.commitChanges();
            if (current instanceof CropFragment) {
                preview = ((CropFragment) current).applyCropTo(preview.copy(preview.getConfig(), false));
            }
        }
        current = crop ? new CropFragment(preview, editState) : new FilterFragment(preview, editState);
        getChildFragmentManager().beginTransaction().replace(containerId, current).commit();
    }

    /** Applies the crop states in order; their rectangles are in image pixels. */
    private static Bitmap applyCropStates(Bitmap image, EditState state) {
        for (EditState.CropState cropState : state.getCropStates()) {
            if (cropState.getAngle() != 0 || cropState.isFlipped()) {
                Matrix matrix = new Matrix();
                if (cropState.getAngle() != 0) {
                    matrix.postRotate(cropState.getAngle());
                }
                if (cropState.isFlipped()) {
                    matrix.postScale(-1, 1);
                }
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            }
            RectF r = cropState.getCropRect();
            if (r != null) {
                int left = Math.max(0, (int) r.left);
                int top = Math.max(0, (int) r.top);
                int width = Math.min(image.getWidth() - left, (int) r.width());
                int height = Math.min(image.getHeight() - top, (int) r.height());
                if (width > 0 && height > 0) {
                    image = Bitmap.createBitmap(image, left, top, width, height);
                }
            }
        }
        return image;
    }

    private GPUImageFilterGroup buildFilters() throws Exception {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        for (EditState.FilterEntry entry : editState.getFilterEntries()) {
            if (entry.getIntensity() != 50) {
                GpuFilter filter = entry.getFilterClass().newInstance();
                filter.setIntensity(entry.getIntensity());
                group.addFilter(filter);
            }
        }
        if (editState.getFilterClass() != null) {
            group.addFilter(editState.getFilterClass().newInstance());
        }
        return group;
    }

    private void save() {
        if (preview == null) {
            return;
        }
        if (current != null) {
            current.commitChanges();
            current = null;
        }
        Context context = requireContext().getApplicationContext();
        progressBar.setVisibility(View.VISIBLE);
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            private boolean saved;

            @Override
            public void runInBackground() {
                try {
                    ScaledImageLoader loader = new ScaledImageLoader(context, serverInfo, metadata);
                    Bitmap image = loader.getFileBitmap();
                    if (image == null) {
                        return;
                    }
                    image = applyCropStates(image, editState);
                    GPUImageFilterGroup group = buildFilters();
                    if (!group.getFilters().isEmpty()) {
                        GPUImage gpuImage = new GPUImage(context);
                        gpuImage.setFilter(group);
                        image = gpuImage.getBitmapWithFilterApplied(image);
                    }
                    boolean local = StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol())
                            || StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol());
                    Metadata target = local ? metadata : MetadataHelper.getLocalMetadata(context, metadata, serverInfo, true);
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(target.getPath());
                        // The pixels are already upright, so the copied EXIF must not turn them again.
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    } catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                    saved = ScaledImageLoader.saveBitmapWithExif(image, exif, target.getPath());
                    loader.deleteScreenCache();
                    if (saved && !local) {
                        FileClient fileClient = MetadataHelper.getFileClient(context, serverInfo);
                        Result2<Metadata> result = fileClient.upload(target, metadata.getParent(), null);
                        saved = result.success;
                    }
                } catch (Exception e) {
                    Utils.logThrowable(e);
                    saved = false;
                }
            }

            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onItemAction(metadata, saved);
                }
                if (isAdded()) {
                    dismiss();
                }
            }
        });
    }
}
