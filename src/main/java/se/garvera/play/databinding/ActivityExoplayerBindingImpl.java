/*
 * Concrete binding for activity_exoplayer. The static id table places the four views in slots 1 to
 * 4 of the array that mapBindings fills, slot 0 being the root layout, and the constructor hands
 * those slots to the base class. With no layout variables, a rebind only clears the single dirty
 * bit.
 */
package se.garvera.play.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import se.kh.play.R;

public class ActivityExoplayerBindingImpl extends ActivityExoplayerBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

  @Nullable
  private static final SparseIntArray viewsWithIds;
  static {
    // Slot numbers must match the casts in the private constructor, e.g. exoCastPlayerView at 4
    // becomes castPlayerView.
    viewsWithIds = new SparseIntArray();
    viewsWithIds.put(R.id.exoLocalPlayerView, 1);
    viewsWithIds.put(R.id.exoCastContainer, 2);
    viewsWithIds.put(R.id.exoCoverArt, 3);
    viewsWithIds.put(R.id.exoCastPlayerView, 4);
  }
  private long mDirtyFlags = -1L;
  @NonNull
  private final ConstraintLayout rootLayout;

  public ActivityExoplayerBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Five slots: the root plus the four views with ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, includedLayouts, viewsWithIds));
  }
  private ActivityExoplayerBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
        , (com.google.android.exoplayer2.ui.PlayerControlView) bindings[4]
        , (android.widget.ImageView) bindings[3]
        , (com.google.android.exoplayer2.ui.PlayerView) bindings[1]
        );
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the tag on the root layout before setRootTag attaches this binding to root.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x1 is the only flag; setting it makes hasPendingBindings true until executeBindings
        // clears it.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Reports every variable id as accepted, though nothing is stored.
    return true;
  }

}
