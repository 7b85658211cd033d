/*
 * Binds the filter dialog's category rows to a FilterViewModel, showing which of ALL or FAVOURITES
 * is selected through row backgrounds and checkbox images. Setting the view model, a change in its
 * category LiveData, or invalidateAll each set a bit in mDirtyFlags and request a rebind.
 * executeBindings later copies and clears those bits, reads the current category, and puts
 * drawables on the two row text views and the two checkbox image views. The one observed LiveData
 * is registered as local field 0, and its change notices come back through onFieldChange.
 */
package se.garvera.play.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import se.garvera.play.ui.filter.FilterCategory;
import se.garvera.play.ui.filter.FilterViewModel;
import se.garvera.play.widgets.CustomFontTextView;

/**
 * The view fields such as allTextView, and the viewModel field, belong to
 * DialogFragmentFilterBinding. This class fills them through its super constructor and decides
 * when and how they are redrawn.
 */
public class FilterPanelBinding extends DialogFragmentFilterBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each listed view id to its slot in the bindings array, here slots 5 to 17. Slots 0
        // to 4 hold the root and the four views that executeBindings later gives drawables, which
        // is why they are not in this table.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(se.kh.play.R.id.close_imageView, 5);
        sViewsWithIds.put(se.kh.play.R.id.category_textView, 6);
        sViewsWithIds.put(se.kh.play.R.id.filter_favorites_buttons_layout, 7);
        sViewsWithIds.put(se.kh.play.R.id.select_category_background_view, 8);
        sViewsWithIds.put(se.kh.play.R.id.filter_all_checkboxes_layout, 9);
        sViewsWithIds.put(se.kh.play.R.id.filter_all_row_textView, 10);
        sViewsWithIds.put(se.kh.play.R.id.filter_favorites_checkboxes_layout, 11);
        sViewsWithIds.put(se.kh.play.R.id.filter_favorites_row_textView, 12);
        sViewsWithIds.put(se.kh.play.R.id.section_divider, 13);
        sViewsWithIds.put(se.kh.play.R.id.type_textView, 14);
        sViewsWithIds.put(se.kh.play.R.id.recyclerView, 15);
        sViewsWithIds.put(se.kh.play.R.id.filter_button, 16);
        sViewsWithIds.put(se.kh.play.R.id.clear_button, 17);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    public FilterPanelBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the size of the bindings array, one entry for each slot from 0 to 17 that the
        // private constructor reads.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private FilterPanelBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must match the superclass constructor. The 1 is the local field
        // count, which matches the single case 0 handled in onFieldChange.
        super(bindingComponent, root, 1
            , (TextView) bindings[1]
            , (CustomFontTextView) bindings[6]
            , (Button) bindings[17]
            , (ImageView) bindings[5]
            , (TextView) bindings[2]
            , (ConstraintLayout) bindings[9]
            , (AppCompatImageView) bindings[3]
            , (TextView) bindings[10]
            , (Button) bindings[16]
            , (ConstraintLayout) bindings[7]
            , (ConstraintLayout) bindings[11]
            , (AppCompatImageView) bindings[4]
            , (TextView) bindings[12]
            , (RecyclerView) bindings[15]
            , (View) bindings[13]
            , (View) bindings[8]
            , (TextView) bindings[14]
            );
        // The views whose tags are cleared here, from slots 1 to 4, are the same four that
        // executeBindings writes backgrounds and images to.
        this.allTextView.setTag(null);
        this.favoritesTextView.setTag(null);
        this.allCheckboxImageView.setTag(null);
        this.favoritesCheckboxImageView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // setRootTag links this binding to the root view. invalidateAll then sets bit 0x4, so the
        // first executeBindings pass draws every row.
        setRootTag(root);
        invalidateAll();
    }

    // dirty flag
    private long mDirtyFlags = -1L;
    /**
     * The field starts as -1L, and the constructor's invalidateAll replaces it with 0x4. A new
     * binding therefore reports pending work until its first executeBindings pass clears the
     * flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // executeBindings() tests the mask 0x7, so this bit alone forces every drawable to be recomputed.
            mDirtyFlags = 0x4L;
        }
        // requestRebind is called after the synchronized block, so the lock is held only while the
        // flag is written.
        requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 is the only one this binding accepts. Any other id returns false so the
        // caller can tell the value was not applied, and a non-null value of another type fails
        // the cast with ClassCastException.
        if (2 == variableId) {
            setViewModel((FilterViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable FilterViewModel ViewModel) {
        // The field is assigned before the flag, so the next executeBindings() reads the new model.
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // notifyPropertyChanged uses the same id 2 that setVariable accepts, so observers of this
        // binding's viewModel property hear of the swap.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            // Local field 0 is the filter type LiveData, the same id passed with it to
            // updateLiveDataRegistration in executeBindings().
            return onFilterTypeChanged((MutableLiveData<FilterCategory>) object, fieldId);
        }
        return false;
    }
    private boolean onFilterTypeChanged(MutableLiveData<FilterCategory> FilterType, int fieldId) {
        // Only a notice with fieldId 0 marks bit 0x1 and returns true. Any other field id is
        // ignored, returns false and leaves the flags unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock. A change arriving while executeBindings() runs sets
        // fresh bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        boolean filterTypeEnumFilterTypeFAVOURITES = false;
        // viewModel is read once into a local, so the whole pass uses one model even if
        // setViewModel runs again meanwhile.
        FilterViewModel viewModel = this.viewModel;
        android.graphics.drawable.Drawable allRowDrawableRes = null;
        android.graphics.drawable.Drawable favoritesRowDrawableRes = null;
        android.graphics.drawable.Drawable allCheckDrawableRes = null;
        android.graphics.drawable.Drawable favoritesCheckDrawableRes = null;
        boolean filterTypeEnumFilterTypeALL = false;
        LiveData<FilterCategory> filterType = null;
        FilterCategory filterTypeGet = null;

        // Bits 0x1, 0x2 and 0x4 are tested together. A LiveData change, a new view model or
        // invalidateAll each lead to the same full recomputation of all four drawables.
        if ((dirtyFlags & 0x7L) != 0) {


                if (viewModel != null) {
                    // read viewModel.getCategory()
                    filterType = viewModel.getCategory();
                }
            // filterType is passed on every pass, even when it is null, so local field 0 keeps
            // following the current view model's category. The notices routed back through
            // onFieldChange then come from that LiveData.
            updateLiveDataRegistration(0, filterType);


                if (filterType != null) {
                    // read viewModel.getCategory().getValue()
                    filterTypeGet = (FilterCategory) filterType.getValue();
                }


                // read viewModel.getCategory().getValue() == FilterCategory.FAVOURITES
                filterTypeEnumFilterTypeFAVOURITES = (filterTypeGet) == (FilterCategory.FAVOURITES);
                // read viewModel.getCategory().getValue() == FilterCategory.ALL
                filterTypeEnumFilterTypeALL = (filterTypeGet) == (FilterCategory.ALL);
            if((dirtyFlags & 0x7L) != 0) {
                if(filterTypeEnumFilterTypeFAVOURITES) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(filterTypeEnumFilterTypeALL) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x200L;
                }
            }


                // read viewModel.getCategory().getValue() == FilterCategory.FAVOURITES ? @drawable/selected_rounded_border : null
                favoritesRowDrawableRes = filterTypeEnumFilterTypeFAVOURITES ? AppCompatResources.getDrawable(favoritesTextView.getContext(), se.kh.play.R.drawable.selected_rounded_border) : null;
                // read viewModel.getCategory().getValue() == FilterCategory.FAVOURITES ? @drawable/ic_checkbox_checked : @drawable/ic_checkbox_unchecked
                favoritesCheckDrawableRes = filterTypeEnumFilterTypeFAVOURITES ? AppCompatResources.getDrawable(favoritesCheckboxImageView.getContext(), se.kh.play.R.drawable.ic_checkbox_checked) : AppCompatResources.getDrawable(favoritesCheckboxImageView.getContext(), se.kh.play.R.drawable.ic_checkbox_unchecked);
                // read viewModel.getCategory().getValue() == FilterCategory.ALL ? @drawable/ic_checkbox_checked : @drawable/ic_checkbox_unchecked
                allCheckDrawableRes = filterTypeEnumFilterTypeALL ? AppCompatResources.getDrawable(allCheckboxImageView.getContext(), se.kh.play.R.drawable.ic_checkbox_checked) : AppCompatResources.getDrawable(allCheckboxImageView.getContext(), se.kh.play.R.drawable.ic_checkbox_unchecked);
                // read viewModel.getCategory().getValue() == FilterCategory.ALL ? @drawable/selected_rounded_border : null
                allRowDrawableRes = filterTypeEnumFilterTypeALL ? AppCompatResources.getDrawable(allTextView.getContext(), se.kh.play.R.drawable.selected_rounded_border) : null;
        }
        // Example: a category of FAVOURITES gives the favorites row selected_rounded_border and
        // ic_checkbox_checked, while the all row gets a null background and ic_checkbox_unchecked.
        // ALL gives the mirror image. Each drawable is loaded with the context of the view that
        // shows it.
        if ((dirtyFlags & 0x7L) != 0) {
            this.allTextView.setBackground(allRowDrawableRes);
            this.favoritesTextView.setBackground(favoritesRowDrawableRes);
            this.allCheckboxImageView.setImageDrawable(allCheckDrawableRes);
            this.favoritesCheckboxImageView.setImageDrawable(favoritesCheckDrawableRes);
        }
    }
}
