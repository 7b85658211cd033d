/*
 * Binds the social share layout and turns taps on two image views and two text views into share
 * calls on a SocialShareSheet. The constructor builds four IndexedClickListener callbacks with ids
 * 1 to 4, and each one reports back to onItemClick with its id. executeBindings attaches them to
 * the views on a pass where bit 0x2 is set, as after invalidateAll. onItemClick reads the current
 * shareHandler at click time, so setting or replacing the handler takes effect without a rebind.
 */
package se.garvera.play.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import se.garvera.play.ui.click.IndexedClickListener;
import se.garvera.play.ui.share.SocialShareSheet;

public class FragmentSocialShareBindingImpl extends FragmentSocialShareBinding implements IndexedClickListener.ItemClickHandler {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 5 to 7 hold the title text view and the two dividers. Slots 0 to 4 are the root
        // and the four clickable views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(se.kh.play.R.id.popup_share_textView_share_title, 5);
        sViewsWithIds.put(se.kh.play.R.id.divider1, 6);
        sViewsWithIds.put(se.kh.play.R.id.divider2, 7);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public FragmentSocialShareBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the size of the bindings array, covering slots 0 to 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentSocialShareBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 0 means nothing is observed, so onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (View) bindings[6]
            , (View) bindings[7]
            , (ImageView) bindings[2]
            , (ImageView) bindings[4]
            , (TextView) bindings[1]
            , (TextView) bindings[5]
            , (TextView) bindings[3]
            );
        this.imageView1.setTag(null);
        this.imageView2.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.textView1.setTag(null);
        this.textView3.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new IndexedClickListener(this, 3);
        mCallback4 = new IndexedClickListener(this, 4);
        mCallback1 = new IndexedClickListener(this, 1);
        mCallback2 = new IndexedClickListener(this, 2);
        invalidateAll();
    }

    // callback impls
    @Override
    public final void onItemClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // shareHandler
        SocialShareSheet shareHandler = this.shareHandler;
        // shareHandler != null
        boolean shareHandlerJavaLangObjectNull = false;



        // With no handler set, a tap does nothing. Otherwise ids 1 and 2, from textView1 and
        // imageView1, call shareFacebook, and ids 3 and 4, from textView3 and imageView2, call
        // shareTwitter. Any other id makes no call.
        shareHandlerJavaLangObjectNull = (shareHandler) != (null);
        if (shareHandlerJavaLangObjectNull) {
            switch(sourceId) {
                case 4: {

                    shareHandler.shareTwitter();

                    break;
                }
                case 2: {

                    shareHandler.shareFacebook();

                    break;
                }
                case 1: {

                    shareHandler.shareFacebook();

                    break;
                }
                case 3: {

                    shareHandler.shareTwitter();

                    break;
                }
            }
        }
    }
    // dirty flag
    private long mDirtyFlags = -1L;
    @Override
    public boolean hasPendingBindings() {
        // The constructor's invalidateAll leaves mDirtyFlags at 0x2, so a new binding reports
        // pending work until its listeners are attached.
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is accepted. Other ids return false, and a non-null value that is not
        // a SocialShareSheet fails the cast with ClassCastException.
        if (1 == variableId) {
            setShareHandler((SocialShareSheet) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setShareHandler(@Nullable SocialShareSheet ShareHandler) {
        this.shareHandler = ShareHandler;
        synchronized(this) {
            // executeBindings() acts only on bit 0x2, so this flag triggers no view change. The listeners pick
            // up the handler at click time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only the 0x2 bit from invalidateAll attaches the listeners. They are final fields that
        // never change, so attaching them once after construction is enough.
        if ((dirtyFlags & 0x2L) != 0) {

            this.imageView1.setOnClickListener(mCallback2);
            this.imageView2.setOnClickListener(mCallback4);
            this.textView1.setOnClickListener(mCallback1);
            this.textView3.setOnClickListener(mCallback3);
        }
    }
}
