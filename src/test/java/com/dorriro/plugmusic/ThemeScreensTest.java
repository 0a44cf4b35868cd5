/*
 * Checks the two theme screens. ThemeSettingActivity lists nine icon rows, each with a modify
 * button that asks for an image through ACTION_GET_CONTENT. pick answers that request with a
 * drawable URI, and the screen stores the URI under the row's name and shows it in the 4x1 and 4x2
 * previews. ThemePackActivity lists the installed theme packs and marks the applied one. A long
 * press asks to uninstall a pack, the search button opens a store search, and a tap stores the
 * pack and finishes the screen. With no pack installed, destroying it sets THEME_TYPE back to 0.
 */
package com.dorriro.plugmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriro.plugmusic.activity.ThemePackActivity;
import com.dorriro.plugmusic.activity.ThemeSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ThemePacks;

/** Custom icons and theme packs. */
public class ThemeScreensTest extends WithMusic {
    /**
     * An app drawable given as an android.resource URI, so the screen can load it the same way as
     * a picked image.
     */
    private static final String PLAY_IMAGE = "android.resource://com.dorriro.plugmusic/drawable/icon_osd_pause";
    /**
     * A large album-art drawable, picked to fail the image size check.
     */
    private static final String BIG_IMAGE = "android.resource://com.dorriro.plugmusic/drawable/albumart_for_large";

    /**
     * Builds a fresh row view from the adapter instead of reading a child already on screen, so no
     * layout pass is needed.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Takes the next startActivityForResult intent and checks that it asks for any image type. It
     * then returns RESULT_OK with the URI as data. It fails if no request for a result is pending.
     */
    private void pick(Activity activity, String uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void customIconsArePickedCheckedPreviewedAndReset() {
        ActivityController<ThemeSettingActivity> controller = Robolectric.buildActivity(ThemeSettingActivity.class).setup();
        ThemeSettingActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.theme_prev_list);
        // There are nine rows. Row 1 is Play with the default play icon, and rows 2 and 3 store
        // under Previous track and Next track, as the checks below show.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Play", ((TextView) row(list, 1).findViewById(R.id.item_theme_name)).getText().toString());
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) row(list, 1).findViewById(R.id.item_theme_image)).getDrawable()).getCreatedFromResId());

        row(list, 2).findViewById(R.id.item_theme_btn_modify).performClick();
        pick(activity, BIG_IMAGE);
        // An image over the size limit is refused with the warning_image_size toast, and nothing
        // is stored under Previous track.
        assertEquals(activity.getString(R.string.warning_image_size), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("Previous track", ""));

        // The 4x2 button shows the 4x2 preview frame, so the new Play image can be checked in both
        // previews.
        activity.findViewById(R.id.theme_prev_btn_4x2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.theme_prev_2_frame_main).getVisibility());
        row(list, 1).findViewById(R.id.item_theme_btn_modify).performClick();
        pick(activity, PLAY_IMAGE);
        // The picked Play image is stored as its URI string, and both preview play buttons show
        // it.
        assertEquals(PLAY_IMAGE, prefs.getString("Play", ""));
        assertEquals(R.drawable.icon_osd_pause, shadowOf(((ImageView) activity.findViewById(R.id.theme_prev_btn_play)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_osd_pause, shadowOf(((ImageView) activity.findViewById(R.id.theme_prev_2_btn_play)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.theme_prev_btn_4x1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.theme_prev_frame_main).getVisibility());

        // a set image offers picking again or the default
        row(list, 1).findViewById(R.id.item_theme_btn_modify).performClick();
        // The menu has two items: item 0 picks an image again, and item 1 stores an empty string
        // and brings back the default play icon.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getCount());
        assertEquals(activity.getString(R.string.menu_select_image), menu.getListView().getItemAtPosition(0));
        shadowOf(menu).clickOnItem(1);
        assertEquals("", prefs.getString("Play", "x"));
        assertEquals(R.drawable.icon_osd_play, shadowOf(((ImageView) activity.findViewById(R.id.theme_prev_2_btn_play)).getDrawable()).getCreatedFromResId());

        // the screen is made anew while the picker is open: the image still goes to its name
        row(list, 3).findViewById(R.id.item_theme_btn_modify).performClick();
        // The request code is read before recreate and delivered to the new activity. The result
        // must still be saved under Next track, row 3's name.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(PLAY_IMAGE)));
        assertEquals(PLAY_IMAGE, prefs.getString("Next track", ""));
    }

    @Test
    public void themePacksAreListedAppliedAndOffered() {
        // The stub packs are installed, and THEME_PACKAGE marks purple as the applied one.
        ThemePacks.install(phone.app);
        prefs.edit().putString("THEME_TYPE", "2").putString("THEME_PACKAGE", "stub.theme.purple").commit();
        ActivityController<ThemePackActivity> controller = Robolectric.buildActivity(ThemePackActivity.class).setup();
        ThemePackActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.theme_select_listview);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so purple's position is found from the adapter item, which
        // is its package name.
        int purple = "stub.theme.purple".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        View row = row(list, purple);
        assertEquals("Purple night", ((TextView) row.findViewById(R.id.item_pack_txt_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_pack_txt_applied).getVisibility());
        assertTrue(((ImageView) row.findViewById(R.id.item_pack_image_preview)).getDrawable() != null);
        assertEquals(View.GONE, row(list, 1 - purple).findViewById(R.id.item_pack_txt_applied).getVisibility());

        // the long press is used up, so the list does not take it as a tap too
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, purple, purple));
        // The long press starts ACTION_DELETE with a package: URI for the purple pack.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:stub.theme.purple", uninstall.getDataString());
        activity.findViewById(R.id.theme_select_btn_search).performClick();
        assertEquals("market://search?q=Plug in music", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping the other pack stores its package name as THEME_PACKAGE and finishes the screen.
        // THEME_TYPE is still "2" after destroy.
        list.performItemClick(null, 1 - purple, 1 - purple);
        assertEquals(list.getAdapter().getItem(1 - purple), prefs.getString("THEME_PACKAGE", ""));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("2", prefs.getString("THEME_TYPE", ""));
    }

    @Test
    public void packsWithoutPreviewOrNameAndUninstalledOnesStillShowARow() {
        ThemePacks.install(phone.app);
        // A package with no label and no preview, whose only requested permission is WIDGET_THEME,
        // joins the stub packs for three rows in all.
        PackageInfo bare = new PackageInfo();
        bare.packageName = "stub.theme.bare";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        bare.requestedPermissions = new String[]{Manifest.permission.WIDGET_THEME};
        bare.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(phone.app.getPackageManager()).installPackage(bare);
        ListView list = Robolectric.buildActivity(ThemePackActivity.class).setup().get().findViewById(R.id.theme_select_listview);
        assertEquals(3, list.getAdapter().getCount());
        // Every pack except the bare one is deleted before its row is built. Every row, whether
        // bare or deleted, must show its package name as the name text.
        for (int i = 0; i < 3; i++) {
            String pack = (String) list.getAdapter().getItem(i);
            if (!pack.equals(bare.packageName)) {
                // uninstalled, as after a long press
                shadowOf(phone.app.getPackageManager()).deletePackage(pack);
            }
            assertEquals(pack, ((TextView) row(list, i).findViewById(R.id.item_pack_txt_name)).getText().toString());
        }
    }

    @Test
    public void noThemePackShowsTheTextAndLeavesTheDefaultTheme() {
        // With no pack installed, the no-theme text is visible, and destroying the screen sets
        // THEME_TYPE back to "0".
        prefs.edit().putString("THEME_TYPE", "2").commit();
        ActivityController<ThemePackActivity> controller = Robolectric.buildActivity(ThemePackActivity.class).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.theme_select_textview_no_theme).getVisibility());
        controller.pause().stop().destroy();
        assertEquals("0", prefs.getString("THEME_TYPE", ""));
    }
}
