package androidx.databinding;

/**
 * The app's mapper, which the data-binding build generates (written by hand here): it asks the
 * mapper of each module with data-binding layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new jp.callevex.streaks_player.sample.sample_factory.DataBinderMapperImpl());
    }
}
