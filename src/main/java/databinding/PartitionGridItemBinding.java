/*
 * Gives typed access to the partition_grid_item layout: a LinearLayout root with one image view
 * and three text views. Both inflate overloads inflate the layout and pass the root to bind, which
 * can also be given a tree inflated elsewhere. bind finds the four children by ID in a fixed order
 * and either builds the binding or throws naming the first missing ID.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torbera.usbfilemanager.R;

public final class PartitionGridItemBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts its argument to LinearLayout, so a differently rooted layout
   * fails with a ClassCastException.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textSize;

  @NonNull
  public final TextView textType;

  /**
   * Stores the four child views as given, without checks; bind is the path that ensures each is
   * non-null.
   */
  public PartitionGridItemBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView image,
      @NonNull TextView textName, @NonNull TextView textSize, @NonNull TextView textType) {
    this.rootView = rootView;
    this.image = image;
    this.textName = textName;
    this.textSize = textSize;
    this.textType = textType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartitionGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes produce no layout parameters, which the caller
    // must then supply when placing the item.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartitionGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false resolves layout parameters without attaching;
    // the attach below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.partition_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartitionGridItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // The order image, text_name, text_size, text_type decides which ID is reported: with
      // text_size and text_type both absent, the error names text_size.
      id = R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.text_size;
      TextView textSize = ViewBindings.findChildViewById(rootView, id);
      if (textSize == null) {
        break missingId;
      }

      id = R.id.text_type;
      TextView textType = ViewBindings.findChildViewById(rootView, id);
      if (textType == null) {
        break missingId;
      }

      // Reached only when all four lookups returned a view.
      return new PartitionGridItemBinding((LinearLayout) rootView, image, textName, textSize,
          textType);
    }
    // Runs only after a break; the stored ID becomes its full resource name in the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
