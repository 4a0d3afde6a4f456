/*
 * Inflates the top about-page layout without attaching it to the container and returns it as the
 * fragment's view; it keeps no state.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavefen.tuner.R;

public class AboutTopFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return (LinearLayout) inflater.inflate(R.layout.fragment_about_top,
				container, false);
	}
}
