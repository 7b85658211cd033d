/*
 * Holds typed references to the views of the dialog_fragment_filter layout, plus a bindable
 * FilterViewModel. The views include the header, the all and favorites rows with their checkbox
 * images, the filter list, two dividers and the filter and clear buttons. Every static bind and
 * inflate method ends in ViewDataBinding.bind or inflateInternal with that layout id, and the
 * shorter forms pass DataBindingUtil's default component. A concrete subclass supplies the views
 * through the constructor and implements setViewModel, so the effect of setting a model is defined
 * there.
 */
package se.garvera.play.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import se.garvera.play.ui.filter.FilterViewModel;
import se.garvera.play.widgets.CustomFontTextView;
import se.kh.play.R;

public abstract class DialogFragmentFilterBinding extends ViewDataBinding {
  @NonNull
  public final TextView allTextView;

  @NonNull
  public final CustomFontTextView filterHeader;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final ImageView closeIcon;

  @NonNull
  public final TextView favoritesTextView;

  @NonNull
  public final ConstraintLayout filterAllCheckboxesLayout;

  @NonNull
  public final AppCompatImageView allCheckboxImageView;

  @NonNull
  public final TextView filterAllRowTextView;

  @NonNull
  public final Button filterButton;

  @NonNull
  public final ConstraintLayout filterFavoritesButtonsLayout;

  @NonNull
  public final ConstraintLayout filterFavoritesCheckboxesLayout;

  @NonNull
  public final AppCompatImageView favoritesCheckboxImageView;

  @NonNull
  public final TextView filterFavoritesRowTextView;

  @NonNull
  public final RecyclerView filterList;

  @NonNull
  public final View divider;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final TextView typeTextView;

  /**
   * Null until set through the subclass's setViewModel; getViewModel returns it as is.
   */
  @Bindable
  protected FilterViewModel viewModel;

  /**
   * The views arrive in a fixed order that the subclass must follow. Several share a type, such as
   * the TextViews, so swapping two would still compile and bind the wrong view.
   */
  protected DialogFragmentFilterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView allTextView, CustomFontTextView filterHeader, Button clearButton,
      ImageView closeIcon, TextView favoritesTextView, ConstraintLayout filterAllCheckboxesLayout,
      AppCompatImageView allCheckboxImageView, TextView filterAllRowTextView, Button filterButton,
      ConstraintLayout filterFavoritesButtonsLayout, ConstraintLayout filterFavoritesCheckboxesLayout,
      AppCompatImageView favoritesCheckboxImageView, TextView filterFavoritesRowTextView,
      RecyclerView filterList, View divider, View bottomDivider, TextView typeTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.allTextView = allTextView;
    this.filterHeader = filterHeader;
    this.clearButton = clearButton;
    this.closeIcon = closeIcon;
    this.favoritesTextView = favoritesTextView;
    this.filterAllCheckboxesLayout = filterAllCheckboxesLayout;
    this.allCheckboxImageView = allCheckboxImageView;
    this.filterAllRowTextView = filterAllRowTextView;
    this.filterButton = filterButton;
    this.filterFavoritesButtonsLayout = filterFavoritesButtonsLayout;
    this.filterFavoritesCheckboxesLayout = filterFavoritesCheckboxesLayout;
    this.favoritesCheckboxImageView = favoritesCheckboxImageView;
    this.filterFavoritesRowTextView = filterFavoritesRowTextView;
    this.filterList = filterList;
    this.divider = divider;
    this.bottomDivider = bottomDivider;
    this.typeTextView = typeTextView;
  }

  @Nullable
  public FilterViewModel getViewModel() {
    return viewModel;
  }

  /**
   * Declared abstract, so what setting a model does is defined only by the subclass.
   */
  public abstract void setViewModel(@Nullable FilterViewModel viewModel);

  public static DialogFragmentFilterBinding bind(@NonNull View view) {
    return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static DialogFragmentFilterBinding bindWithComponent(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the binding found for view belongs to dialog_fragment_filter.
    return (DialogFragmentFilterBinding)bind(component, view, R.layout.dialog_fragment_filter);
  }

  @NonNull
  public static DialogFragmentFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflateWithComponent with the default component: no parent, not attached.
    return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DialogFragmentFilterBinding inflateWithParent(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the inflated root is added to parent; otherwise parent, if given,
    // only shapes its layout params.
    return inflateWithParentAndComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static DialogFragmentFilterBinding inflateWithParentAndComponent(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable
      Object component) {
    return (DialogFragmentFilterBinding)inflateInternal(inflater,
      R.layout.dialog_fragment_filter, parent, attachToParent, component);
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static DialogFragmentFilterBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the returned root has no parent and the caller must add
    // it.
    return (DialogFragmentFilterBinding)inflateInternal(inflater,
      R.layout.dialog_fragment_filter, null, false, component);
  }
}
