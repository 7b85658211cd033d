/*
 * Declares the typed view fields and the bindable share handler for the social share layout, and
 * offers static factories that inflate or bind that layout. Each inflate or bind overload hands
 * the fragment_social_share layout id to the data binding library and casts the result to this
 * type. A concrete subclass supplies setShareHandler and the rebind logic.
 */
package se.garvera.play.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import se.garvera.play.ui.share.SocialShareSheet;

public abstract class FragmentSocialShareBinding extends ViewDataBinding {

    /**
     * Each view field is final and set once by the constructor, from views the subclass takes out
     * of its bindings array.
     */
    @NonNull
    public final View divider1;
    @NonNull
    public final View divider2;
    @NonNull
    public final ImageView imageView1;
    @NonNull
    public final ImageView imageView2;
    @NonNull
    public final TextView textView1;
    @NonNull
    public final TextView textView2;
    @NonNull
    public final TextView textView3;
    /**
     * shareHandler is protected so the subclass setter can write it. getShareHandler returns
     * whatever was last set, which is null until a handler is given.
     */
    @Bindable
    protected SocialShareSheet shareHandler;

    protected FragmentSocialShareBinding(Object _bindingComponent, View _root, int _localFieldCount
        , View divider1, View divider2, ImageView imageView1, ImageView imageView2, TextView textView1
        , TextView textView2, TextView textView3
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.divider1 = divider1;
        this.divider2 = divider2;
        this.imageView1 = imageView1;
        this.imageView2 = imageView2;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
    }
    @Nullable
    public SocialShareSheet getShareHandler() {
        return shareHandler;
    }
    public abstract void setShareHandler(@Nullable SocialShareSheet shareHandler);
    @NonNull
    public static FragmentSocialShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The overloads without a component argument pass DataBindingUtil.getDefaultComponent()
        // and otherwise behave like the deprecated overloads they call.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentSocialShareBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentSocialShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root
        , boolean attachToRoot, @Nullable Object component) {
        return (FragmentSocialShareBinding)ViewDataBinding.inflateInternal(inflater, se.kh.play.R.layout.fragment_social_share, root, attachToRoot, component);
    }
    @NonNull
    @Deprecated
    public static FragmentSocialShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // This overload inflates with no parent and attachToRoot false, so the caller must add the
        // returned root view to a hierarchy itself.
        return (FragmentSocialShareBinding)ViewDataBinding.inflateInternal(inflater, se.kh.play.R.layout.fragment_social_share, null, false, component);
    }
    public static FragmentSocialShareBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentSocialShareBinding bind(@NonNull View view, @Nullable Object component) {
        // bind wraps a view already inflated from this layout instead of creating new views.
        return (FragmentSocialShareBinding)ViewDataBinding.bind(component, view, se.kh.play.R.layout.fragment_social_share);
    }
}
