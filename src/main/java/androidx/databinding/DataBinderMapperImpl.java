/*
 * Maps each of the app's three data-binding layouts to its binding class, from either a layout id
 * or the tag on a bound root view. It also maps the binding variable ids in BR to their names.
 */
package androidx.databinding;

import android.view.View;

import se.garvera.play.databinding.ActivityExoplayerBindingImpl;
import se.garvera.play.databinding.FilterPanelBinding;
import se.garvera.play.databinding.FragmentSocialShareBindingImpl;
import se.kh.play.BR;
import se.kh.play.R;

/**
 * The mapper DataBindingUtil creates: it gives the binding class for each of the app's three
 * data-binding layouts.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Layout ids not listed here give null.
    if (layoutId == R.layout.activity_exoplayer) {
      return new ActivityExoplayerBindingImpl(component, view);
    }
    if (layoutId == R.layout.dialog_fragment_filter) {
      return new FilterPanelBinding(component, view);
    }
    if (layoutId == R.layout.fragment_social_share) {
      return new FragmentSocialShareBindingImpl(component, view);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of the layouts has a <merge> root, so there is no multi-root binding.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    switch (tag) {
      // Tags take the form layout/<name>_0 on a layout's root view; an unknown tag gives 0,
      // meaning no layout.
      case "layout/activity_exoplayer_0":
        return R.layout.activity_exoplayer;
      case "layout/dialog_fragment_filter_0":
        return R.layout.dialog_fragment_filter;
      case "layout/fragment_social_share_0":
        return R.layout.fragment_social_share;
      default:
        return 0;
    }
  }

  @Override
  public String convertBrIdToString(int localId) {
    switch (localId) {
      // BR fields must be constants to serve as case labels; ids not listed give null.
      case BR._all:
        return "_all";
      case BR.shareHandler:
        return "shareHandler";
      case BR.viewModel:
        return "viewModel";
      default:
        return null;
    }
  }
}
