package com.dorriro.plugmusic.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that shows an android.preference hierarchy in a list, so that its rows run
 * as on the platform's own preference screens (listeners, check boxes, list and text dialogs,
 * values and defaults in the default SharedPreferences).
 */
public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceScreen mPreferenceScreen = null;

    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceManager manager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        mPreferenceScreen = manager.inflateFromResource(getActivity(), preferencesResId, null);
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        if (mPreferenceScreen != null) {
            mPreferenceScreen.bind(list);
        }
        return list;
    }
}
