package jp.callevex.streaks_player.sample.sample_factory;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import jp.callevex.streaks_player.sample.sample_factory.databinding.CommonPlayerFragmentBindingImpl;

/**
 * The module's mapper, which the data-binding build generates (written by hand here): the binding of
 * common_player_fragment, whose root carries the tag "layout/common_player_fragment_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId != R.layout.common_player_fragment) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if ("layout/common_player_fragment_0".equals(tag)) {
            return new CommonPlayerFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for common_player_fragment is invalid. Received: " + tag);
    }
}
