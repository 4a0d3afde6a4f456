/*
 * Hosts the tuner screen and drives it from the action bar. onCreate starts the SDK once per
 * process and inflates activity_tuner, whose mainFragment and rulerFragment the menu handlers find
 * by id. The two mode items toggle their own checked state and pass it on to MainFragment and its
 * tuner. onResume and onPause start and stop MainFragment's listening as a pair.
 */
package com.quavefen.tuner;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quavefen.tunerlib.fragment.AboutBottomFragment;
import com.quavefen.tunerlib.fragment.AboutTopFragment;
import com.quavefen.tunerlib.fragment.FragmentInteractionListener;
import com.quavefen.tunerlib.fragment.MainFragment;

/**
 * The launcher: the tuner's three fragments (activity_tuner) and an action bar menu with the
 * manual and all-strings modes and the About screen.
 */
public class TunerActivity extends Activity implements FragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once per process: the Activity is created again on each return while the process lives.
		if (!abbi.io.abbisdk.SessionManager.getInstance().isInitialized()) {
			// Called before setContentView, so the SDK is started before the layout's fragments
			// are created.
			abbi.io.abbiadsdk.ABBI.start(getString(R.string.abbi_business_token), getString(R.string.abbi_auth_token), getApplication());
		}
		setContentView(R.layout.activity_tuner);
	}

	private MainFragment mainFragment() {
		return (MainFragment) getFragmentManager().findFragmentById(R.id.mainFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tuner, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm = getFragmentManager();
		switch (item.getItemId()) {
		case R.id.action_manual:
			// The item's checked state is the mode's only record: it is flipped first, then read
			// back.
			item.setChecked(!item.isChecked());
			mainFragment().setActive(item.isChecked());
			return true;
		case R.id.action_all_strings:
			item.setChecked(!item.isChecked());
			// Hiding or showing the ruler lays the screen out again; being ready, MainFragment
			// then animates to its new size.
			Fragment ruler = fm.findFragmentById(R.id.rulerFragment);
			FragmentTransaction t = fm.beginTransaction();
			if (item.isChecked()) {
				t.hide(ruler);
			} else {
				t.show(ruler);
			}
			// commit only schedules the hide or show, so setReady runs before the new layout takes
			// effect.
			t.commit();
			mainFragment().setReady();
			mainFragment().getTuner().setAllStringsMode(item.isChecked());
			return true;
		case R.id.action_about:
			// Both About fragments go into one back-stack entry, so a single Back removes them
			// together.
			fm.beginTransaction().add(R.id.aboutLayout, new AboutTopFragment())
					.add(R.id.aboutLayout, new AboutBottomFragment()).addToBackStack(null).commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainFragment().stopListening();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainFragment().startListening();
	}
}
