/*
 * Gives typed access to the group_file_storage layout: a MixCardView root holding two MixCardView
 * children. Both inflate overloads inflate the layout and defer to bind, which finds the two
 * children by ID and fails with the first missing ID's resource name.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torbera.commons.MixCardView;
import com.torbera.usbfilemanager.R;

public final class GroupFileStorageBinding implements ViewBinding {
  /**
   * Also the value of getRoot; bind casts its argument to MixCardView, so another root type fails
   * with a ClassCastException.
   */
  @NonNull
  public final MixCardView rootView;

  @NonNull
  public final MixCardView cardFilemanager;

  @NonNull
  public final MixCardView cardOpenFileSystem;

  public GroupFileStorageBinding(@NonNull MixCardView rootView,
      @NonNull MixCardView cardFilemanager, @NonNull MixCardView cardOpenFileSystem) {
    this.rootView = rootView;
    this.cardFilemanager = cardFilemanager;
    this.cardOpenFileSystem = cardOpenFileSystem;
  }

  @Override
  @NonNull
  public MixCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupFileStorageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupFileStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only resolves layout parameters here; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.group_file_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupFileStorageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // card_filemanager is checked first, so if both cards are absent the error names
      // card_filemanager.
      id = R.id.card_filemanager;
      MixCardView cardFilemanager = ViewBindings.findChildViewById(rootView, id);
      if (cardFilemanager == null) {
        break missingId;
      }

      id = R.id.card_open_file_system;
      MixCardView cardOpenFileSystem = ViewBindings.findChildViewById(rootView, id);
      if (cardOpenFileSystem == null) {
        break missingId;
      }

      return new GroupFileStorageBinding((MixCardView) rootView, cardFilemanager, cardOpenFileSystem);
    }
    // Runs only after a break; id then holds whichever of the two IDs was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
