/*
 * Settings screen for users without Pro; it matches SettingsActivity except that its headers come
 * from settings_headers_free.
 */
package view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

import no.bjarte.telefonterror.android.R;

import services.TrackerService;

public class SettingsFreeActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.menu_settings);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Validation uses the free header list, so a fragment listed only in the Pro headers is
	 * refused here.
	 */
	@Override
	public boolean isValidFragment(String fragmentName) {
		List<Header> headers = new ArrayList<Header>();
		onBuildHeaders(headers);
		for (Header header : headers) {
			if (fragmentName != null && fragmentName.equals(header.fragment))
				return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		TrackerService.trackView(this, getClass().getSimpleName());
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings_headers_free, target);
	}
}
