/*
 * Gives typed, non-null access to the views of the fragment_file_manager layout, whose root must
 * be a CardView. Callers either inflate the layout through one of the two inflate overloads or
 * pass an already inflated tree to bind. Both paths end in bind, which looks up all twelve child
 * views by ID and hands them to the constructor. The binding only holds view references and keeps
 * no other state, so a new binding is needed each time the layout is inflated again.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torbera.commons.SelfScrollingRecyclerView;
import com.torbera.usbfilemanager.R;

public final class FragmentFileManagerBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts the view it receives to CardView, so a layout with another root
   * type fails there with a ClassCastException.
   */
  @NonNull
  public final CardView rootView;

  @NonNull
  public final AppCompatImageButton btnMore;

  @NonNull
  public final SelfScrollingRecyclerView filesRecycleView;

  @NonNull
  public final LinearLayout filesView;

  @NonNull
  public final ConstraintLayout mainView;

  @NonNull
  public final GridView partitionGrid;

  @NonNull
  public final FrameLayout partitionsView;

  @NonNull
  public final FragmentContainerView progressView;

  @NonNull
  public final TextView tvNoDevice;

  @NonNull
  public final TextView tvNoPartitions;

  @NonNull
  public final TextView tvPath;

  @NonNull
  public final TextView tvPleaseWait;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only stores the given views and checks nothing, so a caller that bypasses bind must itself
   * make sure the views belong to one tree.
   */
  public FragmentFileManagerBinding(@NonNull CardView rootView,
      @NonNull AppCompatImageButton btnMore, @NonNull SelfScrollingRecyclerView filesRecycleView,
      @NonNull LinearLayout filesView, @NonNull ConstraintLayout mainView,
      @NonNull GridView partitionGrid, @NonNull FrameLayout partitionsView,
      @NonNull FragmentContainerView progressView, @NonNull TextView tvNoDevice,
      @NonNull TextView tvNoPartitions, @NonNull TextView tvPath, @NonNull TextView tvPleaseWait,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.filesRecycleView = filesRecycleView;
    this.filesView = filesView;
    this.mainView = mainView;
    this.partitionGrid = partitionGrid;
    this.partitionsView = partitionsView;
    this.progressView = progressView;
    this.tvNoDevice = tvNoDevice;
    this.tvNoPartitions = tvNoPartitions;
    this.tvPath = tvPath;
    this.tvPleaseWait = tvPleaseWait;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFileManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into layout parameters, so
    // the caller must size the root when adding it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFileManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout_ attributes are resolved against it;
    // attaching is left to the check below, which needs a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_file_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root goes through the same lookup whether or not it was attached, so both overloads and
    // bind fail the same way on a layout missing a view.
    return bind(root);
  }

  @NonNull
  public static FragmentFileManagerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Views are checked in this fixed order, so when both btn_more and tv_title are absent the
      // error names btn_more only.
      id = R.id.btn_more;
      AppCompatImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.filesRecycleView;
      SelfScrollingRecyclerView filesRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (filesRecycleView == null) {
        break missingId;
      }

      id = R.id.filesView;
      LinearLayout filesView = ViewBindings.findChildViewById(rootView, id);
      if (filesView == null) {
        break missingId;
      }

      id = R.id.mainView;
      ConstraintLayout mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.partitionGrid;
      GridView partitionGrid = ViewBindings.findChildViewById(rootView, id);
      if (partitionGrid == null) {
        break missingId;
      }

      id = R.id.partitionsView;
      FrameLayout partitionsView = ViewBindings.findChildViewById(rootView, id);
      if (partitionsView == null) {
        break missingId;
      }

      id = R.id.progressView;
      FragmentContainerView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.tvNoDevice;
      TextView tvNoDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDevice == null) {
        break missingId;
      }

      id = R.id.tvNoPartitions;
      TextView tvNoPartitions = ViewBindings.findChildViewById(rootView, id);
      if (tvNoPartitions == null) {
        break missingId;
      }

      id = R.id.tv_path;
      TextView tvPath = ViewBindings.findChildViewById(rootView, id);
      if (tvPath == null) {
        break missingId;
      }

      id = R.id.tvPleaseWait;
      TextView tvPleaseWait = ViewBindings.findChildViewById(rootView, id);
      if (tvPleaseWait == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every one of the twelve lookups returned a view.
      return new FragmentFileManagerBinding((CardView) rootView, btnMore, filesRecycleView,
          filesView, mainView, partitionGrid, partitionsView, progressView, tvNoDevice,
          tvNoPartitions, tvPath, tvPleaseWait, tvTitle);
    }
    // Runs only after a break. The stored ID is turned into its full resource name, so a tree
    // without tv_path fails with a message ending in that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
