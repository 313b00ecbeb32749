/*
 * Named collection of SampleMedia with a description. The constructor's title argument is stored
 * as name, and the given list is kept by reference, so later changes to that list show through
 * medias.
 */
package jp.callevex.streaks_player.sample.sample_factory.entity;

import java.util.List;

/**
 * サンプルで利用されるメディアの集合です.
 *
 */
public class SampleMediaGroup {

    public final List<SampleMedia> medias;

    public final String name;

    public final String description;

    public SampleMediaGroup(String title, String description, List<SampleMedia> medias) {
        this.medias = medias;
        this.name = title;
        this.description = description;
    }

    @Override
    public String toString() {
        return "SampleMediaGroup{" +
        "medias=" + medias + '\''+
        ", name='" + name + '\''+
        ", description='" + description + '\''+
        '}';
    }
}
