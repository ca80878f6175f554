/*
 * Shows a list of images as a full-screen, swipeable dialog, starting at selectionIndex, and
 * offers edit, share, open, copy to gallery, delete and slideshow actions on the visible image.
 * Each page that ImagePagerAdapter creates queues an ImageLoadTask on loader. The task downloads a
 * remote file into its local cache when needed, then gets either a downscaled bitmap from
 * ScaledImageLoader or a GIF path, and hands the result to ImageLoadCallback to fill that page.
 * currentIndex follows the visible page, and the menu and edit button act on it. The edited flag
 * records any delete or edit and is reported to the listener on dismiss.
 */
package app.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.ColorIds;
import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.dialog.FileActionDialogFragment;
import app.drive.MediaStoreScanner;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.promo.PurchaseHelper;
import app.util.SerialExecutor;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import photo.editor.ui.PhotoEditFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerFragment extends FileActionDialogFragment {

    /**
     * Queue for per-page image loads; onDismiss calls cancelAll on it so pending loads are dropped
     * once the viewer closes.
     */
    private final SerialExecutor loader = new SerialExecutor();
    /**
     * Used only by deleteImage, so a delete runs on its own pool thread instead of waiting behind
     * queued page loads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Index into metadataList of the visible page. It is set from selectionIndex, onPageSelected
     * and the slideshow callback, and read by the edit button and the popup menu.
     */
    private int currentIndex;
    private ImagePagerAdapter pagerAdapter;
    /**
     * True only for the duration of refreshAdapter's notifyDataSetChanged call, which makes
     * getItemPosition report every page as changed.
     */
    private boolean updatingAdapter;
    /**
     * Set after a successful delete or a handled edit, and passed to the listener in onDismiss so
     * the caller knows the list may have changed.
     */
    private boolean edited;

    public ImageViewerFragment() {
    }

    /**
     * Runs the file client's deleteFiles for this item on the executor, then removes the cached
     * copy and its downscaled screen copy. The cache files are removed whatever the result; the
     * list and pager change only on success.
     */
    private void deleteImage(Metadata metadata) {
        ProgressBar progressBar = (ProgressBar)getView().findViewById(ViewIds2.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        Runnable delete = new Runnable() {
            @Override
            public void run() {
                // The client call and the cache deletions run here on the executor thread; the
                // list and view changes below go through BackgroundTasks.runAction.
                FileClient fileClient = MetadataHelper.getFileClient(getActivity(), serverInfo);
                List<Metadata> metadataList = new ArrayList<>();
                metadataList.add(metadata);
                Result2 result = fileClient.deleteFiles(metadataList);
                Metadata cacheMetadata = MetadataHelper.getLocalMetadata(requireContext(), metadata, serverInfo, false);
                FileUtils.deleteQuietly(new File(cacheMetadata.getPath()));
                new ScaledImageLoader(requireContext(), serverInfo, metadata).deleteScreenCache();
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (result.success) {
                            edited = true;
                            // With more than one item left, the deleted item is removed and the
                            // pages are rebuilt. Deleting the last item closes the viewer instead,
                            // so the pager is never left with an empty list.
                            if (ImageViewerFragment.this.metadataList.size() > 1) {
                                ImageViewerFragment.this.metadataList.remove(metadata);
                                refreshAdapter();
                            } else {
                                dismiss();
                            }
                        }
                    }
                });
            }
        };
        executor.submit(delete);

    }

    private String getMimeType(String path) {
        String mimeType = Utils.getMimeType(path);
        if (mimeType == null) {
            mimeType = "image/*";
        }
        return mimeType;
    }

    /**
     * Checks the file name only: JPEG, PNG and WebP names go to the editor, and any other
     * extension gets the unsupported-format dialog.
     */
    private boolean isEditableImage(Metadata metadata) {
        return Utils.isJpeg(metadata.getName()) ||
                Utils.isPng(metadata.getName()) ||
                Utils.isWebp(metadata.getName());
    }

    /**
     * Passes the slideshow the same list and current index. When the slideshow reports a
     * selection, currentIndex is set to that item's position and the pager scrolls there.
     */
    private void showSlideshow(Metadata selection) {
        SlideshowFragment fragment = new SlideshowFragment();
        fragment.setServerInfo(serverInfo);
        fragment.setSelectedMetadata(selection);
        fragment.setMetadataList(metadataList);
        fragment.setSelectionIndex(currentIndex);
        fragment.setListener2(new OnItemActionListener(){
            @Override
            public void onItemAction(Metadata selection, Boolean handled) {
                if (selection != null) {
                    currentIndex = metadataList.indexOf(selection);
                    HackyViewPager viewPager = (HackyViewPager)getView().findViewById(ViewIds2.pager);
                    viewPager.setCurrentItem(currentIndex, true);
                }
            }
        });
        fragment.show(getChildFragmentManager(), "SlideshowFragment");
    }

    /**
     * notifyDataSetChanged makes the ViewPager call getItemPosition for each live page while the
     * flag is set. The resulting POSITION_NONE forces every page to be destroyed and instantiated
     * again, which reloads its image. Afterwards the flag is cleared so ordinary scrolling keeps
     * pages.
     */
    private void refreshAdapter() {
        updatingAdapter = true;
        pagerAdapter.notifyDataSetChanged();
        updatingAdapter = false;
    }

    /**
     * Copies the file into the root of the public DCIM folder without overwriting anything, then
     * runs the media scanner on the copy so it appears in the system gallery. A missing source
     * returns silently, and a copy failure is only logged, with no toast.
     */
    private void copyToGallery(String path) {
        File source = new File(path);
        if (!source.exists()) {
            return;
        }
        File pictureFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        String baseName = FilenameUtils.getBaseName(path);
        String ext = FilenameUtils.getExtension(path);
        String targetPath = FilenameUtils.concat(pictureFolder.getPath(), FilenameUtils.getName(path));
        File destination = new File(targetPath);
        int count = 1;
        // Suffixes are tried in order until a free name is found: if DCIM already holds photo.jpg
        // and photo_1.jpg, count goes 1 then 2 and the copy is written as photo_2.jpg.
        while (destination.exists()) {
            String fileName = String.format(Locale.getDefault(), "%s_%d.%s", baseName, count, ext);
            targetPath = FilenameUtils.concat(pictureFolder.getPath(), fileName);
            destination = new File(targetPath);
            count++;
        }

        Context context = requireContext();

        try {
            FileUtils.copyFile(source, destination);
            MediaStoreScanner storeScanner = new MediaStoreScanner(context);
            Metadata metadata = Metadata.createLocal(destination.getPath(), false);
            storeScanner.scanMediaFile(metadata);
            Toast.makeText(context, ResourceIdsPrimary.copiedToGallery, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * Deletion starts only from the positive button. The negative button does nothing beyond the
     * dialog's own dismissal.
     */
    private void confirmDelete(Metadata metadata) {
        new AlertDialog.Builder(getActivity())
                .setTitle(ResourceIdsPrimary.deleteTitle)
                .setMessage(ResourceIdsPrimary.deleteConfirmMessage)
                .setPositiveButton(ResourceIdsPrimary.confirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteImage(metadata);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    private void openPhotoEdit(Metadata metadata) {
        Context context = requireContext();
        // Editing requires a bound account; without one the purchase dialog is shown and the
        // editor never opens.
        if (!PurchaseHelper.isAccountBound(context)) {
            PurchaseHelper.showPurchaseDialog(context, getParentFragmentManager());
            return;
        }

        PhotoEditFragment fragment = new PhotoEditFragment(serverInfo, metadata);
        fragment.setListener(new OnItemActionListener(){
            @Override
            public void onItemAction(Metadata selection, Boolean handled) {
                // A handled edit marks the viewer edited and rebuilds all pages, so the edited
                // image is loaded again.
                if (handled) {
                    edited = true;
                    refreshAdapter();
                }
            }
        });
        fragment.show(getChildFragmentManager(), "PhotoEditFragment");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Before the layout is inflated, the dialog window's status and navigation bars are tinted
        // with the viewer background. The layout flags let content draw behind the system bars,
        // with immersive mode requested.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                Window window = getDialog().getWindow();
                int color = ContextCompat.getColor(requireContext(), ColorIds.viewerBackground);
                window.setNavigationBarColor(color);
                window.setStatusBarColor(color);
                View decorView = window.getDecorView();
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
                decorView.setSystemUiVisibility(flags);
            }
        }
        return inflater.inflate(StringIds.imageViewerLayout, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Pending page loads are cancelled first. The listener then gets a null selection together
        // with whether anything was deleted or edited.
        super.onDismiss(dialog);
        loader.cancelAll();
        if (listener != null) {
            listener.onItemAction(null, edited);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // currentIndex is taken before the null check; without a list the dialog closes at once
        // and no views are wired.
        currentIndex = selectionIndex;
        if (metadataList == null) {
            dismiss();
            return;
        }

        // The tabletOnlyView is hidden when AppHelper reports a TV or tablet.
        if (AppHelper.isTvOrTablet(getContext())) {
            view.findViewById(ViewIds2.tabletOnlyView).setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton)view.findViewById(ViewIds2.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton editButton = (ImageButton)view.findViewById(ViewIds2.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metadata metadata = metadataList.get(currentIndex);
                if (isEditableImage(metadata)) {
                    openPhotoEdit(metadata);
                } else {
                    String ext = FilenameUtils.getExtension(metadata.getName());
                    // The unsupported extension is shown upper-cased in the message, for example
                    // "gif" becomes "GIF".
                    String message = String.format(getResources().getString(ResourceIdsPrimary.unsupportedEditFormat), ext.toUpperCase());
                    new AlertDialog.Builder(requireContext())
                            .setMessage(message)
                            .setPositiveButton(ResourceIdsPrimary.okButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        ImageButton menuButton = (ImageButton)view.findViewById(ViewIds2.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);

                // Show menu icons on API 29+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    popupMenu.setForceShowIcon(true);
                }

                Menu menu = popupMenu.getMenu();
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(MenuRes.viewerMenu, menu);
                // Copy to gallery is hidden for local and MediaStore protocols, so it appears only
                // for other, remote protocols.
                if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) ||
                        StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
                    MenuItem menuItem = menu.findItem(ViewIds2.copyToGalleryItem);
                    menuItem.setVisible(false);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Metadata metadata = metadataList.get(currentIndex);
                        // For the local protocol the item's own path is used. Every other
                        // protocol, MediaStore included, uses the path of the cached local copy
                        // from MetadataHelper.
                        String activePath = null;
                        if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol())) {
                            activePath = metadata.getPath();
                        } else {
                            activePath = MetadataHelper.getLocalMetadata(getContext(), metadata, serverInfo,
                                    false).getPath();
                        }
                        if (menuItem.getItemId() == ViewIds2.copyToGalleryItem) {
                            if (activePath != null) {
                                copyToGallery(activePath);
                            }
                        } else if (menuItem.getItemId() == ViewIds2.shareItem) {
                            if (activePath != null) {
                                shareFile(activePath, getMimeType(activePath));
                            }
                        } else if (menuItem.getItemId() == ViewIds2.openItem) {
                            if (activePath != null) {
                                openFile(activePath, getMimeType(activePath));
                            }
                        } else if (menuItem.getItemId() == ViewIds2.deleteItem) {
                            // Delete and slideshow work on the metadata itself and do not need the
                            // local path.
                            confirmDelete(metadata);
                        } else if (menuItem.getItemId() == ViewIds2.slideshowItem) {
                            showSlideshow(metadata);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        pagerAdapter = new ImagePagerAdapter();
        HackyViewPager viewPager = (HackyViewPager)view.findViewById(ViewIds2.pager);
        viewPager.setAdapter(pagerAdapter);
        // The initial page is selected before the page listener is attached, so the first title is
        // set by hand on the next line.
        viewPager.setCurrentItem(currentIndex);
        setTitle(metadataList.get(currentIndex).getName());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Guards against a position past the end of a list that a delete has shortened;
                // such a position leaves currentIndex and the title unchanged.
                if (position < metadataList.size()) {
                    currentIndex = position;
                    Metadata metadata = metadataList.get(currentIndex);
                    setTitle(metadata.getName());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * One page per list item. Each page is a freshly inflated layout, and that layout is also the
     * key object returned to the pager, which is why isViewFromObject compares identity.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return metadataList == null ? 0 : metadataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Outside refreshAdapter every page keeps its place; during it every page is reported
            // as gone and is rebuilt.
            return updatingAdapter ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Metadata metadata = metadataList.get(position);
            // The shared flag serves as a liveness marker here: false while the page is attached,
            // set true in destroyItem. Load tasks and callbacks check it to skip pages that are no
            // longer shown.
            metadata.setShared(false);
            View layout = getLayoutInflater().inflate(StringIds.imagePageLayout, container, false);
            PhotoView photoView = (PhotoView)layout.findViewById(ViewIds2.photoView);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    toggleFullscreen();
                }
            });

            ProgressBar progressBar = (ProgressBar)layout.findViewById(ViewIds2.progressBar);
            // The per-page progress bar stays visible until ImageLoadCallback hides it.
            progressBar.setVisibility(View.VISIBLE);
            container.addView(layout);

            loadImageAsync(layout, metadata);
            return layout;
        }

        private void loadImageAsync(View view, Metadata metadata) {
            ImageLoadTask loadTask = new ImageLoadTask(metadata, view);
            loader.execute(loadTask);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // After a deletion the position may lie past the end of the shorter list; the flag is
            // then left alone, but the view is still removed.
            if (position < metadataList.size()) {
                Metadata metadata = metadataList.get(position);
                metadata.setShared(true);
            }
            container.removeView((View)object);
        }

        /**
         * Runs on loader and produces either a GIF file path or a bitmap for one page; it never
         * touches views itself.
         */
        class ImageLoadTask implements Runnable {
            final Metadata metadata;
            final View view;

            ImageLoadTask(Metadata metadata, View view) {
                this.metadata = metadata;
                this.view = view;
            }

            @Override
            public void run() {
                // Skips all work if the page was destroyed before this task started.
                if (metadata.isShared()) {
                    return;
                }

                Bitmap b = null;
                String gifPath = null;
                // For remote protocols, the file is downloaded into the cache only when
                // needsUpdate says the cached copy is stale. A null result means the cache was
                // already current.
                if (!StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) &&
                        !StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
                    Metadata cacheMetadata = MetadataHelper.getLocalMetadata(getContext(), metadata,
                            serverInfo, false);
                    FileClient fileClient = MetadataHelper.getFileClient(getActivity(), serverInfo);
                    Result2 result = null;
                    if (fileClient.needsUpdate(metadata, cacheMetadata)) {
                        result = fileClient.download(metadata, cacheMetadata, null);
                    }

                    // If the download fails, both gifPath and b stay null, and the callback shows
                    // the error image.
                    if (result == null || result.success) {
                        // If image is a gif just return the file
                        if (Utils.isGif(metadata.getName())) {
                            gifPath = cacheMetadata.getPath();
                        } else {
                            // Just use cached.
                            ScaledImageLoader loader = new ScaledImageLoader(getContext(),
                                    serverInfo, metadata);
                            b = loader.getScreenBitmap();
                        }
                    }
                } else {
                    // Local and MediaStore items are read straight from their own path, with no
                    // cache copy.
                    if (Utils.isGif(metadata.getName())) {
                        gifPath = metadata.getPath();
                    } else {
                        ScaledImageLoader loader = new ScaledImageLoader(getContext(),
                                serverInfo, metadata);
                        b = loader.getScreenBitmap();
                    }
                }

                // Both values may be null; ImageLoadCallback decides between GIF, bitmap and error
                // display.
                BackgroundTasks.runAction(new ImageLoadCallback(this, gifPath, b));
            }
        }

        /**
         * Applies a finished load to the page's views: it shows one of the photo view and the GIF
         * view, and the error image when nothing loaded.
         */
        class ImageLoadCallback implements BackgroundTasks.Action {
            final ImageLoadTask task;
            final String path;
            final Bitmap bitmap;
            ImageLoadCallback(ImageLoadTask task, String path, Bitmap bitmap) {
                this.task = task;
                this.path = path;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // The page may have been destroyed between the end of the task and this callback,
                // so liveness is checked again before touching its views.
                if (task.view != null  && !task.metadata.isShared()) {
                    PhotoView photoView = (PhotoView)task.view.findViewById(ViewIds2.photoView);
                    GifImageView gifView = (GifImageView)task.view.findViewById(ViewIds2.gifView);
                    // GIF handling is chosen by file name, matching the task, so a GIF whose
                    // download failed arrives here with a null path.
                    if (Utils.isGif(task.metadata.getName())) {
                        photoView.setVisibility(View.GONE);
                        gifView.setVisibility(View.VISIBLE);
                        boolean loaded = false;
                        if (path != null) {
                            try {
                                gifView.setImageDrawable(new GifDrawable(path));
                                loaded = true;
                            } catch (IOException ex) {
                                Utils.logThrowable(ex);
                            }
                        }
                        // A missing path or a failed decode shows the error image and a toast.
                        if (!loaded) {
                            gifView.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                            photoView.setImageResource(ViewIds.imageError);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), ResourceIdsPrimary.imageLoadFailed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // For non-GIF images a null bitmap covers a missing file, a failed
                        // download and a failed decode alike.
                        photoView.setVisibility(View.VISIBLE);
                        gifView.setVisibility(View.GONE);
                        if (bitmap != null) {
                            photoView.setImageBitmap(bitmap);
                        } else {
                            photoView.setImageResource(ViewIds.imageError);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), ResourceIdsPrimary.imageLoadFailed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // The spinner is hidden after success and after the error display alike, but
                    // only for a page that is still live.
                    ProgressBar progressBar = (ProgressBar)task.view.findViewById(ViewIds2.progressBar);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
