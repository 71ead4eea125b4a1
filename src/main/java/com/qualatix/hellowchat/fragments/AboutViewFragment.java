/*
 * Inflates the about layout and fills its version line from the versionName that the package
 * manager reports for this app's own package.
 */
package com.qualatix.hellowchat.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatix.hellowchat.R;

/**
 * Shows the app's name and version.
 */
public class AboutViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null);
        // This stays empty if the lookup fails, and the line then reads just "Version ".
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.about_version)).setText("Version " + version);
        return view;
    }
}
