/*
 * Binds one switch to the "settings_noty" flag in TinyDB. The switch starts from the stored value,
 * or true when the flag was never set. Each toggle writes the new state at once through commit, so
 * any later reader of the preference sees it without the screen saving anything.
 */
package com.qualatix.hellowchat.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.qualatix.hellowchat.R;
import com.qualatix.hellowchat.util.TinyDB;

/**
 * The app's settings: whether a received message raises a notification (settings_noty, on by
 * default), as PresenceService reads it.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);
        final TinyDB tdb = new TinyDB(getActivity());
        CompoundButton noty = (CompoundButton) view.findViewById(R.id.settings_noty);
        // The value is set before the listener is attached, so loading the stored state does not
        // trigger a write back.
        noty.setChecked(tdb.getBoolean("settings_noty", true));
        noty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tdb.putBoolean("settings_noty", isChecked);
            }
        });
        return view;
    }
}
