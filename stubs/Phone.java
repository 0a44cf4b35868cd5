package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorriro.plugmusic.PIMServiceForLolipop;
import com.dorriro.plugmusic.PlugMusicService;
import com.dorriro.plugmusic.activity.WidgetConfigureActivity;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's system where Robolectric only records: it grants what a user grants
 * (starting the notification listener, as the system binds it), runs the services the app starts
 * (keeping them in the running-service list) and binds PlugMusicService, and runs the permission
 * activity Dexter asks for.
 */
public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    /** Activities the app started that the phone would show: the player, the settings screens. */
    public final List<Intent> startedActivities = new ArrayList<>();
    private int mStartId = 0;

    /** As the user does in the phone's settings and permission prompt. */
    public void grantAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, PIMServiceForLolipop.class).flattenToString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the system binds a notification listener as soon as it is granted
        startService(new Intent(app, PIMServiceForLolipop.class));
    }

    /** Starts the app from its launcher entry in the manifest. */
    public Activity launch() throws ClassNotFoundException {
        if (PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SERVICE_TYPE", false)) {
            Service service = startService(new Intent(app, PlugMusicService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlugMusicService.class),
                    service.onBind(new Intent(app, PlugMusicService.class)));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        settle();
        return activity;
    }

    /** Lets the main thread run, then does what the system does for the starts it recorded. */
    public void settle() {
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean any = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                any = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && DexterActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildActivity(DexterActivity.class, intent).setup();
                    any = true;
                } else {
                    startedActivities.add(intent);
                }
            }
            if (!any) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** Creates the service on its first start, then hands each start to the running one. */
    public Service startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            mServices.put(name, controller);
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (String each : mServices.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app.getPackageName(), each);
                running.add(info);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
        return controller.get();
    }

    /** Stops the service as the system does when it kills it; the next start creates it anew. */
    public void killService(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = mServices.remove(cls.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Places a widget as the home screen does: binds it, then opens its configure activity. */
    public int placeWidget(Class<? extends AppWidgetProvider> provider, int layoutId) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layoutId);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup();
        settle();
        return id;
    }

    public View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** The texts a person sees in the view tree, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
