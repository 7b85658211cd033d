package androidx.databinding;

/**
 * The binding component that databinding-runtime's DataBindingUtil and ViewDataBinding take. The
 * app's layouts use no instance binding adapters, so it declares nothing.
 */
public interface DataBindingComponent {
}
