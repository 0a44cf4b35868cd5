package stubs;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Stand-in for the system's part of a partial widget update, which Robolectric lacks: the system
 * merges the partial views into the views it keeps for the widget (a widget with none takes them
 * whole) and the home screen applies the result. Registered in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class SystemAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        Object widget = ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(appWidgetId);
        RemoteViews kept = ReflectionHelpers.getField(widget, "lastRemoteViews");
        if (kept != null) {
            kept.mergeRemoteViews(views);
            views = kept;
        }
        updateAppWidget(appWidgetId, views);
    }
}
