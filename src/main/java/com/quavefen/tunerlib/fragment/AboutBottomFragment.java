/*
 * Inflates the bottom about-page layout and shows the app's installed version name, read from the
 * package manager, in its version text view.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavefen.tuner.R;

public class AboutBottomFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_about_bottom, container, false);
		
		TextView versionView = (TextView) layout.findViewById(R.id.about_version_view);
		// Starts empty so that a failed lookup still shows the text "Version " with nothing after
		// it, instead of failing.
		String versionName = "";
		try {
			// Asks the package manager about this app's own package, so the lookup uses the
			// hosting activity's package name.
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionView.setText("Version " + versionName);

		return layout;
	}

}
