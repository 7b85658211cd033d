/*
 * Holds typed references to the four views of the activity_exoplayer layout: a local player view,
 * a cast player control view, a cover-art image and the cast container. Every static bind and
 * inflate method resolves to ViewDataBinding.bind or inflateInternal with that layout id and casts
 * the result. The shorter forms pass DataBindingUtil's default component.
 */
package se.garvera.play.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import se.kh.play.R;

public abstract class ActivityExoplayerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout castContainer;

  @NonNull
  public final PlayerControlView castPlayerView;

  @NonNull
  public final ImageView coverArt;

  @NonNull
  public final PlayerView localPlayerView;

  /**
   * The concrete subclass passes the views it located in the layout; the fields are final, so they
   * are set only here.
   */
  protected ActivityExoplayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout castContainer, PlayerControlView castPlayerView, ImageView coverArt,
      PlayerView localPlayerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.castContainer = castContainer;
    this.castPlayerView = castPlayerView;
    this.coverArt = coverArt;
    this.localPlayerView = localPlayerView;
  }

  /**
   * Expects view to be the root of an inflated activity_exoplayer layout.
   */
  public static ActivityExoplayerBinding bind(@NonNull View view) {
    return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ActivityExoplayerBinding bindWithComponent(@NonNull View view,
      @Nullable Object component) {
    return (ActivityExoplayerBinding)bind(component, view, R.layout.activity_exoplayer);
  }

  /**
   * Inflates with no parent and attachToParent false, the same as inflateWithComponent with the
   * default component.
   */
  @NonNull
  public static ActivityExoplayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityExoplayerBinding inflateWithParent(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the root is added to parent; the binding is returned either way.
    return inflateWithParentAndComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static ActivityExoplayerBinding inflateWithParentAndComponent(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable
      Object component) {
    return (ActivityExoplayerBinding)inflateInternal(inflater,
      R.layout.activity_exoplayer, parent, attachToParent, component);
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static ActivityExoplayerBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityExoplayerBinding)inflateInternal(inflater,
      R.layout.activity_exoplayer, null, false, component);
  }
}
