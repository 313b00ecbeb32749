// Stand-in for androidx.databinding:databinding-runtime's DataBinderMapper. Only what the project calls.
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    /** The binding of the layout whose root view is given, or null when this mapper does not know it. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
