package photo.editor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.util.Utils;

import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import effects.ExposureFilter;
import effects.ToneFilter;

import filters.ColorFilter;
import filters.ContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import filters.GpuFilter;
import filters.GrayscaleFilter;
import filters.IdentityFilter;
import filters.SharpenFilter;
import filters.VignetteFilter;

/** This fragment provides the filter selection editing capability.
 *  The fragment provides a GPUImageView where filters are applied to the source bitmap and displayed
 *  for the user to interact with. Provided with the View is a horizontal list of the filters
 *  that can be applied to the image, taken either from an EditState instance (saved edits for an image)
 *  or from a default list.
 */

public class FilterFragment extends EditorFragment {
    private final EditState editState;
    private final Bitmap bitmap;
    private float intensity = 50f;
    private final List<ThumbnailFiles> items = new ArrayList<>();

    private ThumbnailFiles selectedItem;
    private GPUImageView imageView;
    private GPUImageFilterGroup filterGroup;

    public FilterFragment() {
        this(null, null);
    }

    public FilterFragment(Bitmap bitmap, EditState editState) {
        this.bitmap = bitmap;
        this.editState = editState;
    }

    /** Setup the image view filter options using the saved EditState, otherwise setting up with default list.
     *  If the EditState contains a saved filter list, the items are recreated from it and the filters with a
     *  changed intensity are added to the filter group set to the image view. Otherwise, the default filter
     *  options are set up.
     */
    private void setupFilters() {
        // Create a group of filters to be applied at the same time
        filterGroup = new GPUImageFilterGroup();
        items.clear();
        selectedItem = null;

        // Entries are written by commitChanges, one per list item, with class, name and intensity.
        List<EditState.FilterEntry> entries = editState.getFilterEntries();
        if (entries.size() > 0) {
            try {
                for (EditState.FilterEntry entry: entries) {
                    // Needs a public no-argument constructor. If any entry fails, the remaining
                    // entries are skipped, items stays partly filled, and the failure is only
                    // logged.
                    GpuFilter filter = entry.getFilterClass().newInstance();
                    ThumbnailFiles fileItem = new ThumbnailFiles(filter, entry.getName());

                    // If the selection value was changed, set the item intensity and add the filter
                    if (entry.getIntensity() != 50) {
                        fileItem.setIntensity(entry.getIntensity());
                        filterGroup.addFilter(filter);
                    }

                    // The IdentityFilter entry becomes the selection, whatever its intensity.
                    if (entry.getFilterClass().equals(IdentityFilter.class)) {
                        selectedItem = fileItem;
                    }

                    items.add(fileItem);
                }
            }
            catch (Exception e) {
                Utils.logThrowable(e);
            }
        } else {
            ThumbnailFiles item1 = new ThumbnailFiles(new IdentityFilter(), getString(ResourceIdsPrimary.identityName));
            items.add(item1);

            ThumbnailFiles item2 = new ThumbnailFiles(new ToneFilter(), getString(ResourceIdsPrimary.toneName));
            items.add(item2);

            ThumbnailFiles item3 = new ThumbnailFiles(new ExposureFilter(), getString(ResourceIdsPrimary.exposureName));
            items.add(item3);

            ThumbnailFiles item4 = new ThumbnailFiles(new ColorFilter(), getString(ResourceIdsPrimary.colorName));
            items.add(item4);

            ThumbnailFiles item5 = new ThumbnailFiles(new ContrastFilter(), getString(ResourceIdsPrimary.contrastName));
            items.add(item5);

            ThumbnailFiles item6 = new ThumbnailFiles(new SharpenFilter(), getString(ResourceIdsPrimary.sharpenName));
            items.add(item6);

            ThumbnailFiles item7 = new ThumbnailFiles(new VignetteFilter(), getString(ResourceIdsPrimary.vignetteName));
            items.add(item7);

            ThumbnailFiles item8 = new ThumbnailFiles(new GrayscaleFilter(), getString(ResourceIdsPrimary.grayscaleName));
            items.add(item8);

            selectedItem = item1;
        }

        // If no restored entry had a changed intensity, the selected filter is put in the group so
        // the view still renders, and it is reset to 50. With no IdentityFilter entry,
        // selectedItem stays null and the group can be empty.
        if ((selectedItem != null) && (filterGroup.getFilters().size() == 0)) {
            filterGroup.addFilter(selectedItem.getFilter());
            selectedItem.setIntensity(50);
        }

        // If the EditState instance contains an assigned class, create the filter for it and add it to the image view filter group
        Class<GpuFilter> clas = editState.getFilterClass();
        // This filter is not in items, so commitChanges never saves it as an entry.
        if (clas != null) {
            try {
                GpuFilter filter = clas.newInstance();
                filterGroup.addFilter(filter);
            }
            catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        // Set after every filter is added, so the view renders the complete group.
        imageView.setFilter(filterGroup);
    }

    /** Setup the seek bar view to allow the user to scroll the wheel to change the intensity value
     * of the selected filter.
     *
     * @param parentView The parent view that contains the widget to scroll the filter value
     */
    private void setupSeekBar(View parentView) {
        TextView valueText = parentView.findViewById(ViewIds2.valueText);
        HorizontalProgressWheelView scrollWheel = parentView.findViewById(ViewIds2.scrollWheel);
        scrollWheel.setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
            float currentIntensity;
            @Override
            public void onScroll(float delta, float totalDistance) {
                // Maps wheel pixels to intensity: 250 px of scrolling moves it by 10. The result
                // is clamped to 0..100.
                currentIntensity += delta / 25f;
                if (currentIntensity < 0) currentIntensity = 0;
                else if (currentIntensity > 100) currentIntensity = 100;
                valueText.setText(String.format(Locale.getDefault(), "%d", (int) currentIntensity));

                // The label follows the wheel even for items that are not adjustable. Only
                // adjustable items take the value, and the group is set again so the view picks up
                // the change.
                if (selectedItem.isAdjustable()) {
                    selectedItem.setIntensity((int)currentIntensity);
                    imageView.setFilter(filterGroup);
                    imageView.requestRender();
                }
            }
            @Override
            public void onScrollStart() {
                // Each scroll continues from the last value instead of starting at 0.
                currentIntensity = intensity;
            }
            @Override
            public void onScrollEnd() {
                // Keep the intensity as the start value of the next scroll
                intensity = currentIntensity;
            }
        });
    }

    /** Update the intensity label to the current intensity value from the selected item.
     */
    private void updateIntensityLabel() {
        if (selectedItem != null) {
            // 50 is the neutral value used throughout. It applies when nothing is selected.
            intensity = selectedItem.getIntensity();
        } else {
            intensity = 50;
        }

        // Needs getView() to be non-null, so this may only run after onCreateView has returned a
        // view.
        TextView valueText = this.getView().findViewById(ViewIds2.valueText);
        valueText.setText(String.format(Locale.getDefault(), "%d", (int)intensity));
    }

    /** Commit the changes made in this instance to the EditState list for the current image.
     *  All the filter items in the Filter fragment have the filter class, name and intensity value saved to
     *  the EditState instance.
     */
    @Override
    public void commitChanges() {
        // Every item is saved, including those left at 50. addFilterEntry merges by class, so
        // repeated commits update intensities instead of adding duplicates.
        for (ThumbnailFiles item: items) {
            GpuFilter filter = item.getFilter();
            if (filter != null) {
                EditState.FilterEntry entry = new EditState.FilterEntry((Class) filter.getClass(), item.getName(), item.getIntensity());
                editState.addFilterEntry(entry);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A page recreated by the system has no image; it shows nothing while the editor closes.
        if (bitmap == null) {
            return null;
        }
        View rootView = inflater.inflate(StringIds.filterFragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Safe to run before imageView is assigned, because the listener reads imageView only
        // while scrolling.
        setupSeekBar(view);

        imageView = view.findViewById(ViewIds2.gpuImageView);

        // Match the view's ratio to the bitmap dimensions
        float ratio = (float) bitmap.getWidth() / (float)bitmap.getHeight();
        imageView.setRatio(ratio);
        imageView.setImage(bitmap);

        // Must follow the imageView lookup, because setupFilters sets the group on it.
        setupFilters();

        // Runs after setupFilters so the label shows the restored intensity of the selection.
        updateIntensityLabel();

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(requireContext(), 1, GridLayoutManager.HORIZONTAL, false);
        RecyclerView filterList = view.findViewById(ViewIds2.filterList);
        filterList.setLayoutManager(layoutManager);
        FilterItemAdapter adapter = new FilterItemAdapter(getContext(), items);
        filterList.setAdapter(adapter);

        adapter.setOnItemClickListener(new FilterItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Redraw the previously selected item.
                if (selectedItem != null) {
                    // Looked up before selectedItem is replaced, so the row that loses the
                    // highlight gets redrawn.
                    int index = items.indexOf(selectedItem);
                    if (index >= 0) adapter.notifyItemChanged(index);
                }

                ThumbnailFiles item = items.get(position);
                // The first selection of an item adds its filter and resets it to 50. Filters are
                // never removed, so selections accumulate in the group.
                if (!filterGroup.getFilters().contains(item.getFilter())) {
                    filterGroup.addFilter(item.getFilter());
                    item.setIntensity(50);
                }

                selectedItem = item;
                updateIntensityLabel();
            }
        });
    }
}
