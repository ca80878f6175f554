/*
 * Shows the editor's bitmap in a uCrop view where the user zooms, turns the image in fine steps
 * with a scroll wheel, turns the whole view in 90-degree steps with a button, and picks a crop
 * aspect ratio from a popup menu. The crop views are only looked up in onCreateView, so
 * commitChanges and applyCropTo, which read the view's crop rectangle, angle and scale, need it to
 * have run with a non-null bitmap. Both turn the on-screen crop rectangle into pixel coordinates
 * with the same formula. commitChanges records the result as a CropState in the shared EditState
 * and updates its width and height, while applyCropTo cuts another bitmap directly.
 */
package photo.editor.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.MenuRes;
import app.common.StringIds;
import app.common.ViewIds2;
import app.util.Utils;

import com.yalantis.ucrop.util.RectUtils;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView;

import java.util.Locale;

/**
 *  This fragment provides the image crop editing capability.
 *  The fragment provides a UCropView where the image is displayed for the user to interact with
 *  changing the crop, rotation, and aspect ratio parameters.
 *
 *  The changed states are saved to the EditState instance by calling the commitChanges() method.
 */

public class CropFragment extends EditorFragment {
    /**
     * The preview bitmap being edited; its width divided by the target image width gives the scale
     * used to map view distances back into pixels.
     */
    private final Bitmap bitmap;
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    /**
     * When true, commitChanges records a flip and applyCropTo mirrors the image horizontally.
     */
    private boolean flipped;
    /**
     * Quarter-turn chosen with the rotate button, always one of 0, 90, 180 or 270. It is added to
     * the wheel angle, and both rectangles are rotated by it before mapping.
     */
    private int rotationDegrees;
    private TextView angleText;

    /**
     * Shared with the other editor pages; commitChanges reads the current image size from it and
     * writes back the size after cropping.
     */
    private final EditState editState;

    /**
     * Leaves bitmap and editState null, so onCreateView builds no view for an instance made this
     * way.
     */
    public CropFragment() {
        this(null, null);
    }

    public CropFragment(Bitmap bitmap, EditState editState) {
        this.bitmap = bitmap;
        this.editState = editState;
    }

    /**
     * Passes the wheel-driven rotation angle to the label and logs image load failures;
     * load-complete and scale events are ignored.
     */
    private final TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            Utils.logThrowable(e);
        }

        @Override
        public void onRotate(float currentAngle) {
            updateAngleText(currentAngle);
        }

        @Override
        public void onScale(float currentScale) {
        }
    };

    /**
     * Applies limits before setImage: a maximum scale multiplier of 10, a 500 ms animation when
     * the image re-fits the crop bounds, and a target ratio of 0, the same value the Original menu
     * item sets later.
     */
    private void configureCropImage() {
        cropImageView.setMaxBitmapSize(0);
        cropImageView.setMaxScaleMultiplier(10f);
        cropImageView.setImageToWrapCropBoundsAnimDuration(500L);
        cropImageView.setTargetAspectRatio(0);
    }

    /**
     * Must run before configureCropImage, because that method uses the cropImageView field
     * assigned here.
     */
    private void setupCropViews(View view) {
        cropView = view.findViewById(ViewIds2.cropView);
        overlayView = cropView.getOverlayView();
        cropImageView = cropView.getCropImageView();

        // Two-finger rotation is turned off, so the angle changes through the wheel and the label
        // stays in step with the image.
        cropImageView.setRotateEnabled(false);
        cropImageView.setScaleEnabled(true);
        cropImageView.setTransformImageListener(transformListener);

        setupRotationWheel(view);
    }

    /**
     * findViewById returns null when the layout has no such label, and updates are skipped in that
     * case.
     */
    private void updateAngleText(float angle) {
        if (angleText != null) {
            angleText.setText(String.format(Locale.getDefault(), "%.1f°", angle));
        }
    }

    /**
     * Setup the wheel that rotates the crop image while it is scrolled.
     */
    private void setupRotationWheel(View parentView) {
        angleText = parentView.findViewById(ViewIds2.valueText);
        HorizontalProgressWheelView scrollWheel = parentView.findViewById(ViewIds2.scrollWheel);
        // Cancelling animations at scroll start stops a running re-fit from fighting the new
        // rotation. The re-fit at scroll end moves and scales the image so it covers the crop
        // frame again.
        scrollWheel.setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
            @Override
            public void onScroll(float delta, float totalDistance) {
                // The delta is divided by 42 and applied as degrees, so a delta of 84 turns the
                // image by 2 degrees.
                cropImageView.postRotate(delta / 42f);
            }

            @Override
            public void onScrollEnd() {
                cropImageView.setImageToWrapCropBounds();
            }

            @Override
            public void onScrollStart() {
                cropImageView.cancelAllAnimations();
            }
        });
    }


    /** Commit the changes for this fragment. This will cause a new EditState.CropState instance to be
     *  created using the updated crop states. If these states have changed from default, then the
     *  instance will be added to the EditState.
     */
    @Override
    public void commitChanges() {
        // Starts with no angle, no flip and no rect. Only the changed fields are set, and the
        // state is stored only when changed becomes true.
        EditState.CropState cropState = new EditState.CropState();

        int imageWidth = editState.getImageWidth();
        int imageHeight = editState.getImageHeight();

        // Ratio of the preview bitmap to the full image; for example, 1000 / 2000 = 0.5 when the
        // preview is half size.
        float originalScale = (float) bitmap.getWidth() / (float) imageWidth;

        boolean changed = false; // Flag to set if a change in state of crop
        // Wheel angle plus the quarter-turn; for example, 5.5 + 90 = 95.5 degrees.
        float angle = cropImageView.getCurrentAngle();
        if (rotationDegrees > 0) {
            angle += rotationDegrees;
        }

        // A flip is recorded only when the total angle is zero.
        if (angle != 0) {
            cropState.setAngle(angle);
            changed = true;
        } else if (flipped) {
            cropState.setFlipped(flipped);
            changed = true;
        }

        // Map the crop rect to image coordinates
        RectF cropRect = cropImageView.getCropRect();
        RectF currentImageRect = cropImageView.getCurrentImageRect();

        // The crop view itself is turned with View.setRotation. Both rectangles are therefore
        // turned by the same quarter-turn to bring them into the image's orientation before the
        // offsets are taken.
        if (rotationDegrees > 0) {
            cropRect = RectUtils.rotateRect(cropRect, rotationDegrees);
            currentImageRect = RectUtils.rotateRect(currentImageRect, rotationDegrees);
        }

        // Dividing a view distance by the preview ratio times the zoom gives image pixels. With
        // 0.5 and a zoom of 0.8 the divisor is 0.4, so a crop edge at 150 against an image edge at
        // 50 gives left (150 - 50) / 0.4 = 250, and a 400-wide crop gives 1000 pixels.
        float scaleX = originalScale * cropImageView.getCurrentScale();
        float scaleY = originalScale * cropImageView.getCurrentScale();
        int cropLeft = (int) Math.floor((cropRect.left - currentImageRect.left) / scaleX);
        int cropTop = (int) Math.floor((cropRect.top - currentImageRect.top) / scaleY);
        int cropWidth = (int) Math.floor(cropRect.width() / scaleX);
        int cropHeight = (int) Math.floor(cropRect.height() / scaleY);

        // The rect is stored only when it starts inside the image, has a positive size and differs
        // from the full image size; the cropped size then becomes the image size for later edits.
        // When no rect is stored, a 90 or 270 turn still swaps width and height, because 90 / 90 =
        // 1 and 270 / 90 = 3 are odd while 180 / 90 = 2 is even.
        if ((cropLeft >= 0) && (cropTop >= 0) && (cropWidth > 0) && (cropHeight > 0) && ((cropWidth != imageWidth) || (cropHeight != imageHeight))) {
            RectF cropRectImage = new RectF();
            cropRectImage.set(cropLeft, cropTop, cropLeft+cropWidth, cropTop+cropHeight);
            cropState.setCropRect(cropRectImage);
            changed = true;
            editState.setImageWidth(cropWidth);
            editState.setImageHeight(cropHeight);
        } else if ((rotationDegrees > 0) && (((rotationDegrees / 90) % 2) != 0)) {
            editState.setImageWidth(imageHeight);
            editState.setImageHeight(imageWidth);
        }

        if (changed) {
            editState.addCropState(cropState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A page recreated by the system has no image; it shows nothing while the editor closes.
        if (bitmap == null) {
            return null;
        }
        // Only reached with a bitmap. The crop views are looked up before the image is configured
        // and loaded, because configureCropImage needs them.
        View rootView = inflater.inflate(StringIds.cropFragment, container, false);

        setupCropViews(rootView);
        configureCropImage();

        cropImageView.setImage(bitmap);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton rotateButton = view.findViewById(ViewIds2.rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press advances the quarter-turn 0, 90, 180, 270 and back to 0, and turns
                // the whole crop view, overlay included, by that amount.
                if (rotationDegrees == 0) rotationDegrees = 90;
                else if (rotationDegrees == 90) rotationDegrees = 180;
                else if (rotationDegrees == 180) rotationDegrees = 270;
                else rotationDegrees = 0;

                cropView.setRotation(rotationDegrees);
            }
        });

        ImageButton aspectButton = view.findViewById(ViewIds2.aspectButton);
        aspectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenuInflater().inflate(MenuRes.aspectRatioMenu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stays 0 if the item matches none of the ids below, which is the same
                        // ratio the Original item selects.
                        float aspectRatio = 0f;

                        // 1 enables the freestyle crop mode, 0 disables it
                        if (item.getItemId() == ViewIds2.freestyleItem) {
                            // In this branch no target ratio is applied, and the image view keeps
                            // the ratio it already has.
                            overlayView.setFreestyleCropMode(1);
                        } else {
                            overlayView.setFreestyleCropMode(0);

                            if (item.getItemId() == ViewIds2.originalItem) {
                                aspectRatio = 0;
                            } else if (item.getItemId() == ViewIds2.squareItem) {
                                aspectRatio = 1;
                            } else if (item.getItemId() == ViewIds2.ratio2x3Item) {
                                aspectRatio = 2f / 3f;
                            } else if (item.getItemId() == ViewIds2.ratio3x2Item) {
                                aspectRatio = 3f / 2f;
                            } else if (item.getItemId() == ViewIds2.ratio3x4Item) {
                                aspectRatio = 3f / 4f;
                            } else if (item.getItemId() == ViewIds2.ratio4x3Item) {
                                aspectRatio = 4f / 3f;
                            } else if (item.getItemId() == ViewIds2.ratio4x5Item) {
                                aspectRatio = 4f / 5f;
                            } else if (item.getItemId() == ViewIds2.ratio5x4Item) {
                                aspectRatio = 5f / 4f;
                            } else if (item.getItemId() == ViewIds2.ratio5x7Item) {
                                aspectRatio = 5f / 7f;
                            } else if (item.getItemId() == ViewIds2.ratio7x5Item) {
                                aspectRatio = 7f / 5f;
                            } else if (item.getItemId() == ViewIds2.ratio9x16Item) {
                                aspectRatio = 9f / 16f;
                            } else if (item.getItemId() == ViewIds2.ratio16x9Item) {
                                aspectRatio = 16f / 9f;
                            }

                            cropImageView.setTargetAspectRatio(aspectRatio);
                        }
                        // Returning true marks the menu click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /** Using the current crop state of the crop fragment apply the same cropping to an existing image.
     *  The image is first rotated and flipped as needed, then cropped to the current crop rectangle
     *  scaled to the size of the image.
     *
     * @param beforeImage An image to be cropped using the settings provided by the current view.
     * @return A cropped image, or the same image if no change in crop states
     */
    public Bitmap applyCropTo(Bitmap beforeImage) {
        Bitmap croppedImage = beforeImage;
        // Ratio of the preview to beforeImage, taken before any rotation changes its size; a
        // 1000-wide preview against a 4000-wide image gives 0.25.
        float originalScale = (float) bitmap.getWidth() / (float) croppedImage.getWidth();

        float angle = cropImageView.getCurrentAngle();
        if (rotationDegrees > 0) {
            angle += rotationDegrees;
        }

        // Rotation is applied first, then the horizontal mirror. createBitmap with the filter flag
        // smooths the resampling and sizes the result to hold the turned image.
        if ((angle != 0) || (flipped)){
            Matrix matrix = new Matrix();
            if (angle != 0) {
                matrix.postRotate(angle);
            }

            if (flipped) {
                matrix.postScale(-1, 1);
            }

            croppedImage = Bitmap.createBitmap(beforeImage, 0, 0, beforeImage.getWidth(), beforeImage.getHeight(), matrix, true);
            // The source is recycled once the turned copy exists, so callers must not use
            // beforeImage afterwards when an angle or flip was applied. Without either, the same
            // object is returned and stays valid.
            beforeImage.recycle();
        }

        // Map the crop rect to image coordinates
        RectF cropRect = cropImageView.getCropRect();
        RectF currentImageRect = cropImageView.getCurrentImageRect();

        if (rotationDegrees > 0) {
            cropRect = RectUtils.rotateRect(cropRect, rotationDegrees);
            currentImageRect = RectUtils.rotateRect(currentImageRect, rotationDegrees);
        }

        float scaleX = originalScale * cropImageView.getCurrentScale();
        float scaleY = originalScale * cropImageView.getCurrentScale();
        int cropLeft = (int) Math.floor((cropRect.left - currentImageRect.left) / scaleX);
        int cropTop = (int) Math.floor((cropRect.top - currentImageRect.top) / scaleY);
        int cropWidth = (int) Math.floor(cropRect.width() / scaleX);
        int cropHeight = (int) Math.floor(cropRect.height() / scaleY);

        // Same bounds test as commitChanges. When it fails, the rotated or original image is
        // returned without cropping.
        if ((cropLeft >= 0) && (cropTop >= 0) && (cropWidth > 0) && (cropHeight > 0) && ((cropWidth != croppedImage.getWidth()) || (cropHeight != croppedImage.getHeight()))) {
            croppedImage = Bitmap.createBitmap(croppedImage, cropLeft, cropTop, cropWidth, cropHeight);
        }

        return croppedImage;
    }
}
