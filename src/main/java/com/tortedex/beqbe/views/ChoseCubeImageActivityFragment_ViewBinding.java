/*
 * Connects a ChoseCubeImageActivityFragment to its inflated view. The constructor writes the crop
 * view and the recycler view into the fragment's fields and wires four buttons to its cancel,
 * crop, rotate-left and rotate-right methods. The button views are kept only so that unbind can
 * detach their listeners later. unbind must run exactly once, after construction.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.tortedex.beqbe.canalsenior.R;

/**
 * Binds ChoseCubeImageActivityFragment's views and click handlers; unbind clears both so the
 * binding no longer holds the views.
 */
public class ChoseCubeImageActivityFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; a null value is what marks the binding as cleared.
   */
  private ChoseCubeImageActivityFragment target;

  private View viewBtnCancel;

  private View viewBtnCropFlip;

  private View viewBtnRotateLeft;

  private View viewBtnRotateRight;

  public ChoseCubeImageActivityFragment_ViewBinding(final ChoseCubeImageActivityFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.crop_image_view, "field 'mCropView'", CropImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'cancelEdition'");
    viewBtnCancel = view;
    // Butter Knife's debouncing listener ignores clicks that follow too quickly, so one tap runs
    // cancelEdition once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelEdition();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_crop_flip, "method 'cropImage'");
    viewBtnCropFlip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cropImage();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_rotate_left, "method 'rotateLeft'");
    viewBtnRotateLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rotateLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_rotate_right, "method 'rotateRight'");
    viewBtnRotateRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rotateRight();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied and cleared first; a second unbind then finds null and throws.
    ChoseCubeImageActivityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCropView = null;
    target.recyclerView = null;

    // Each listener is removed before the reference is dropped, because the anonymous listeners
    // hold the fragment.
    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
    viewBtnCropFlip.setOnClickListener(null);
    viewBtnCropFlip = null;
    viewBtnRotateLeft.setOnClickListener(null);
    viewBtnRotateLeft = null;
    viewBtnRotateRight.setOnClickListener(null);
    viewBtnRotateRight = null;
  }
}
