/*
 * Drives ScheduleTagFilter through the grids of an inflated schedule panel, tapping cells as a
 * user would, then asks accept whether hand-built events pass. Tapping a picked cell again unpicks
 * it, and the place loop relies on this to try each place alone. Events carry only a title and
 * optional tag types, so accept sees nothing else of them.
 */
package com.quarera.lalala.schedule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.quarera.lalala.AppTestRunner;
import com.quarera.lalala.R;
import com.quarera.lalala.adapter.ScheduleTagFilter;
import com.quarera.lalala.data.EventBean;
import com.quarera.lalala.data.EventTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The schedule filter's rules as its panel sets them: a place matches the title's "[…]" (every
 * place in the grid is one), "地区其他" takes the places not in the list, tags match the event's
 * tag types, and place and tag must both match.
 */
@RunWith(AppTestRunner.class)
public class ScheduleFilterRulesTest {
    private View panel;
    private ScheduleTagFilter filter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the layout is inflated, since inflation resolves the layout's
        // attributes from the activity's theme.
        activity.setTheme(R.style.AppTheme_NoActionBar);
        panel = View.inflate(activity, R.layout.frag_my_schedule, null);
        filter = new ScheduleTagFilter(activity, panel, 0, null);
    }

    private void tap(int grid, int position) {
        GridView g = (GridView) panel.findViewById(grid);
        // Builds the cell from the grid's adapter and clicks it, so the grid's item click listener
        // runs as it would for a real tap, without laying out the grid.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, 0);
    }

    private static EventBean event(String title, String... tagTypes) {
        EventBean e = new EventBean();
        e.title = title;
        // With no tag types, tags is left as EventBean sets it, so the event has no tags at all.
        if (tagTypes.length > 0) {
            e.tags = new EventTag[tagTypes.length];
            for (int i = 0; i < tagTypes.length; i++) {
                e.tags[i] = EventTag.read(tagTypes[i]);
            }
        }
        return e;
    }

    @Test
    public void everyPlaceOfTheGridMatchesTitlesWithIt() {
        GridView places = (GridView) panel.findViewById(R.id.grid_tag_location);
        for (int i = 0; i < places.getCount(); i++) {
            tap(R.id.grid_tag_location, i);
            String place = (String) places.getItemAtPosition(i);
            // Each place, picked alone, must accept a title whose "[…]" holds that place.
            assertTrue(place, filter.accept(event("[" + place + "]展会")));
            // A title with no bracketed place passes whichever place is picked.
            assertTrue(place, filter.accept(event("星之彼方")));
            tap(R.id.grid_tag_location, i);
        }
        tap(R.id.grid_tag_location, 2); // 广州
        assertFalse(filter.accept(event("[上海]春季动漫展")));
        assertFalse(filter.accept(event("[火星]见面会")));
        // The last cell is 地区其他. Picked together with 广州, it lets 火星, a place not in the grid,
        // through, but it still rejects 海外.
        tap(R.id.grid_tag_location, places.getCount() - 1); // 地区其他
        assertTrue(filter.accept(event("[火星]见面会")));
        assertFalse(filter.accept(event("[海外]见面会")));
    }

    @Test
    public void tagsMatchTheEventsTagTypesAndPlaceMustMatchToo() {
        tap(R.id.grid_tag_commic, 3); // 剧场版
        assertTrue(filter.accept(event("剧场版 夏日回忆", "剧场版")));
        assertFalse(filter.accept(event("星之彼方", "新番", "长篇连载")));
        // Once a tag is picked, an event without any tags fails.
        assertFalse(filter.accept(event("没有标签")));
        tap(R.id.grid_tag_location, 0); // 上海
        // With both a place and a tag picked, an event that has the right tag but the wrong place
        // fails.
        assertFalse(filter.accept(event("[北京]剧场版", "剧场版")));
        assertTrue(filter.accept(event("[上海]剧场版", "剧场版")));
    }
}
