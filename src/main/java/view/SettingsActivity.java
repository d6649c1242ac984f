package view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.ads.R;

import java.util.ArrayList;
import java.util.List;

import services.TrackerService;

public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.common_android_wear_update_title);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
	}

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
		loadHeadersFromResource(no.bjarte.telefonterror.android.R.xml.settings_headers, target);
	}
}
