/*
 * Shows capture feedback on screen: two same-size overlay bitmaps (a normal one and a red
 * contrast-error one) are swapped into the overlay ImageView, and a guidance icon plus guidance
 * text are shown for an icon type. Every change to an overlay or icon is posted to the parent
 * view's message queue, and icon changes first hop through a short-lived thread. The parent view,
 * both bitmaps and the icon now showing are shared state. release() sets the parent view to null,
 * so each posted runnable checks it before touching views. Overlays must be built with
 * createOverlays before they are shown, because a null bitmap hides the overlay instead.
 */
package com.lordevel.checkcapture;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordevel.checkcapture.core.CaptureViewHelper;
import com.lordevel.checkcapture.core.CaptureViewRendererI;

import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class CaptureViewRenderer implements CaptureViewRendererI {

    /**
     * Cast from the ViewParent given to the constructor. It is null after release(), and posted
     * work treats that as "stop".
     */
    private View mParentView = null;
    private Bitmap mNormalBitmap = null;
    private Bitmap mContrastErrorBitmap = null;

    /**
     * Fixed at construction and used as the pixel size of both overlay bitmaps.
     */
    private Size mViewSize = new Size(0, 0);

    public CaptureViewRenderer(ViewParent viewParent, int w, int h) {
        mParentView = (View) viewParent;
        mViewSize = new Size(w, h);
    }

    /**
     * The new normal overlay is shown by default. The old bitmaps are recycled only after it has
     * replaced them on screen, so no redraw meets a recycled bitmap.
     */
    public void createOverlays(boolean requireTilt) {
        // The current bitmaps are captured before the private overload replaces the fields, so
        // they can still be recycled afterwards.
        final Bitmap oldNormalBitmap = mNormalBitmap, oldContrastErrorBitmap = mContrastErrorBitmap;
        createOverlays((int) mViewSize.width, (int) mViewSize.height, requireTilt);
        showNormalOverlay();
        // Runnables posted to one view run in order, so this recycle runs after the runnable that
        // showNormalOverlay posted just above.
        mParentView.post(new Runnable() {
            public void run() {
                if (oldNormalBitmap != null) {
                    oldNormalBitmap.recycle();
                }
                if (oldContrastErrorBitmap != null) {
                    oldContrastErrorBitmap.recycle();
                }
            }
        });
    }

    /**
     * Both bitmaps share size and tilt flag and differ only in the colour passed in: black (0,0,0)
     * for normal, red (255,0,0) for contrast error.
     */
    private void createOverlays(int w, int h, boolean requireTilt) {
        Scalar clearColor = new Scalar(0,0,0);
        mNormalBitmap = CaptureViewHelper.makeOverlayBitmap(w, h, requireTilt, clearColor);
        Scalar redishColor = new Scalar(255,0,0);
        mContrastErrorBitmap = CaptureViewHelper.makeOverlayBitmap(w, h, requireTilt, redishColor);
    }

    @Override
    public void showGuidanceIcon(int iconType) {
        toastIconOnOtherThread(iconType);
    }

    /**
     * If the contrast bitmap is null (before createOverlays or after freeBitmapMemory), the posted
     * runnable hides the overlay instead.
     */
    public void showContrastErrorOverlay() {
        setOverlayBitmapOnOtherThread(mContrastErrorBitmap, R.id.overlay);
    }

    public void showNormalOverlay() {
        setOverlayBitmapOnOtherThread(mNormalBitmap, R.id.overlay);
    }

    private void toastIconOnOtherThread(final int iconType) {

        // The thread does no view work itself. It only posts the runnable that does, so the switch
        // and view changes run on the view's thread.
        Thread t = new Thread() {
            public void run() {
                // A local copy is used so that a release() between the null check and post()
                // cannot make this call throw.
                View parentView = mParentView;
                if (parentView == null) {
                    return;
                }
                parentView.post(new Runnable() {
                    public void run() {
                        // release() may have run since the post.
                        if (mParentView == null) {
                            return;
                        }
                        int iconViewToToast;
                        // ICON_NONE, ICON_NOT_FOCUSSED and any unknown type toast no icon.
                        // ICON_NOT_FOCUSSED falls through to default.
                        switch (iconType) {
                            case ICON_NONE:
                                iconViewToToast = -1;
                                break;
                            case ICON_LIGHTING:
                                iconViewToToast = R.id.guidance_icon_lighting;
                                break;
                            case ICON_CONTRAST:
                                iconViewToToast = R.id.guidance_icon_contrast;
                                break;
                            case ICON_STEADY:
                                iconViewToToast = R.id.guidance_icon_steady;
                                break;
                            case ICON_NOT_FOCUSSED:
                                // no icon is toasted for focus, only the guidance text is shown
                            default:
                                iconViewToToast = -1;
                                break;
                        }
                        // Any icon already showing is hidden first, and the text and overlay are
                        // reset, so at most one icon is visible at a time.
                        if (iconBeingToasted != null) {
                            setViewVisibility(iconBeingToasted, false);
                            setFullGuidanceText(ICON_NONE);
                            // hide feedback window when done cropping
                            showNormalOverlay();
                            iconBeingToasted = null;
                        }
                        // -1 marks "no icon" for this type.
                        if (iconViewToToast != -1) {
                            ImageView iconToToast = (ImageView) mParentView.findViewById(iconViewToToast);
                            setViewVisibility(iconToToast, true);
                            // Contrast also swaps in the red overlay. It stays until the
                            // next icon change clears it.
                            if (iconType == ICON_CONTRAST) {
                                showContrastErrorOverlay();
                            }
                            iconBeingToasted = iconToToast;
                        }
                        // Text is set for every type, including those without an icon. For
                        // example, ICON_NOT_FOCUSSED shows the focus text with no icon, and
                        // ICON_MOVE_CLOSER shows its own text.
                        setFullGuidanceText(iconType);
                    }
                });
            }
        };
        t.start();
    }

    /**
     * The icon now visible. It is read and written only inside posted runnables, and cleared by
     * release().
     */
    private ImageView iconBeingToasted = null;

    private void setViewVisibility(ImageView v, boolean visbility) {
        // INVISIBLE rather than GONE, so the icon keeps its place in the layout.
        v.setVisibility(visbility ? View.VISIBLE : View.INVISIBLE);
        v.invalidate();
    }

    /**
     * The bitmap is captured when the call is made, not when the runnable runs. A null bitmap
     * hides the overlay view; a non-null one is set as the overlay's image.
     */
    private void setOverlayBitmapOnOtherThread(final Bitmap bitmap, final int imageViewId) {
        mParentView.post(new Runnable() {
            public void run() {
                if (mParentView != null) {
                    ImageView overlay = (ImageView) mParentView.findViewById(imageViewId);
                    if (bitmap == null) {
                        overlay.setVisibility(View.INVISIBLE);
                    } else {
                        overlay.setImageBitmap(bitmap);
                    }
                    overlay.invalidate();
                }
            }
        });
    }

    /**
     * The text view is found in the parent of mParentView, not in mParentView. This method runs on
     * the calling thread; in this class it is called only from posted runnables. Unknown indices
     * fall back to the default guidance text.
     */
    public void setFullGuidanceText(int stringToUseIndex) {
        View v = (View) mParentView.getParent();
        TextView view = (TextView) v.findViewById(R.id.guidance_text_view);

        int rsid;
        switch (stringToUseIndex) {
            case ICON_NONE:
                rsid = R.string.guide_default;
                break;
            case ICON_MOVE_CLOSER:
                rsid = R.string.guide_move_closer;
                break;
            case ICON_MOVE_BACK:
                rsid = R.string.guide_move_back;
                break;
            case ICON_LIGHTING:
                rsid = R.string.guide_lighting;
                break;
            case ICON_TILT_BACK:
                rsid = R.string.guide_tilt_back;
                break;
            case ICON_TILT_FORWARD:
                rsid = R.string.guide_tilt_forward;
                break;
            case ICON_CONTRAST:
                rsid = R.string.guide_contrast;
                break;
            case ICON_STEADY:
                rsid = R.string.guide_steady;
                break;
            case ICON_NOT_FOCUSSED:
                rsid = R.string.guide_focus;
                break;
            default:
                rsid = R.string.guide_default;
                break;
        }
        view.setText(rsid);
    }

    /**
     * After this call both fields are null, so later show...Overlay calls hide the overlay until
     * createOverlays runs again.
     */
    public void freeBitmapMemory() {
        if (mNormalBitmap != null) {
            mNormalBitmap.recycle();
            mNormalBitmap = null;
        }
        if (mContrastErrorBitmap != null) {
            mContrastErrorBitmap.recycle();
            mContrastErrorBitmap = null;
        }
    }

    public void release() {
        // Bitmaps are freed and drawables detached before the parent reference is dropped, because
        // unbindDrawables needs the view.
        freeBitmapMemory();
        iconBeingToasted = null;
        unbindDrawables(mParentView);
        mParentView = null;
        System.gc();
    }

    /**
     * Walks the view tree depth-first, clearing each background drawable's callback. AdapterView
     * is skipped for recursion and removal because AdapterView does not support removeAllViews.
     * Each other ViewGroup's children are removed after their own subtrees are unbound.
     */
    private void unbindDrawables(View parentView){
        if (parentView != null) {
            if (parentView.getBackground() != null) {
                parentView.getBackground().setCallback(null);
            }
            if (parentView != null && parentView instanceof ViewGroup && !(parentView instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) parentView).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) parentView).getChildAt(i));
                }
                ((ViewGroup) parentView).removeAllViews();
            }
        }
    }
}
