package androidx.databinding;

/**
 * The app's binding component, which the data-binding build generates (written by hand here). The
 * layouts use no binding adapters, so it has no getters.
 */
public interface DataBindingComponent {
}
