/*
 * Gives typed, non-null access to the views of the fragment_fs_viewer layout, whose root must be a
 * CardView. Either inflate overload inflates the layout and then calls bind; bind can also be
 * given a tree inflated elsewhere. bind looks up fourteen child views by ID, the two Guideline
 * views among them, and passes them to the constructor. The binding holds only these references,
 * each fixed when it is created, so inflating the layout again needs a new binding.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torbera.commons.MixButton;
import com.torbera.commons.SelfScrollingRecyclerView;
import com.torbera.usbfilemanager.R;

public final class FragmentFsViewerBinding implements ViewBinding {
  /**
   * Root of the tree; bind casts its argument to CardView, so a layout whose root is another type
   * fails with a ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final CardView rootView;

  @NonNull
  public final MixButton btnCreate;

  @NonNull
  public final AppCompatImageButton btnMore;

  @NonNull
  public final MixButton btnPick;

  @NonNull
  public final SelfScrollingRecyclerView filesRecycleView;

  @NonNull
  public final LinearLayout filesView;

  /**
   * Guidelines are looked up and required like any other view, so removing gl_ve or gl_vs from the
   * layout makes bind throw even if no code reads these fields.
   */
  @NonNull
  public final Guideline glVe;

  @NonNull
  public final Guideline glVs;

  @NonNull
  public final ConstraintLayout mainView;

  @NonNull
  public final GridView partitionGrid;

  @NonNull
  public final FrameLayout partitionsView;

  @NonNull
  public final FragmentContainerView progressView;

  @NonNull
  public final TextView tvPath;

  @NonNull
  public final TextView tvPleaseWait;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only assigns the fields and validates nothing; bind is the path that guarantees every argument
   * came from the same tree and is non-null.
   */
  public FragmentFsViewerBinding(@NonNull CardView rootView, @NonNull MixButton btnCreate,
      @NonNull AppCompatImageButton btnMore, @NonNull MixButton btnPick,
      @NonNull SelfScrollingRecyclerView filesRecycleView, @NonNull LinearLayout filesView,
      @NonNull Guideline glVe, @NonNull Guideline glVs, @NonNull ConstraintLayout mainView,
      @NonNull GridView partitionGrid, @NonNull FrameLayout partitionsView,
      @NonNull FragmentContainerView progressView, @NonNull TextView tvPath,
      @NonNull TextView tvPleaseWait, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.btnMore = btnMore;
    this.btnPick = btnPick;
    this.filesRecycleView = filesRecycleView;
    this.filesView = filesView;
    this.glVe = glVe;
    this.glVs = glVs;
    this.mainView = mainView;
    this.partitionGrid = partitionGrid;
    this.partitionsView = partitionsView;
    this.progressView = progressView;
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
  public static FragmentFsViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes yield no layout parameters, so whoever adds the
    // root to a container must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFsViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to resolve the root's layout parameters; attaching is done
    // separately below, and requesting it with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_fs_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attached or not, the root is validated by the same lookup that an externally inflated tree
    // goes through.
    return bind(root);
  }

  @NonNull
  public static FragmentFsViewerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are missing the error reports the
      // first one, starting with btnCreate.
      id = R.id.btnCreate;
      MixButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btn_more;
      AppCompatImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnPick;
      MixButton btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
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

      id = R.id.gl_ve;
      Guideline glVe = ViewBindings.findChildViewById(rootView, id);
      if (glVe == null) {
        break missingId;
      }

      id = R.id.gl_vs;
      Guideline glVs = ViewBindings.findChildViewById(rootView, id);
      if (glVs == null) {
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

      // Reached only after all fourteen lookups succeeded.
      return new FragmentFsViewerBinding((CardView) rootView, btnCreate, btnMore, btnPick,
          filesRecycleView, filesView, glVe, glVs, mainView, partitionGrid, partitionsView,
          progressView, tvPath, tvPleaseWait, tvTitle);
    }
    // Runs only after a break. The ID of the first missing view becomes its full resource name in
    // the message, so a tree lacking gl_vs fails naming gl_vs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
