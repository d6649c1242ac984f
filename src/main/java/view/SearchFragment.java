/*
 * Lets the user look up a phone number. The text field is filled with the last call from CallLogD,
 * and the search button strips the text to digits and starts a SearchC task. The fragment also
 * shows the last sync time from PreferencesD, hidden when none is stored, along with the app
 * version and a help button that opens an intent. Both the last call and the sync time are
 * reloaded each time the fragment resumes.
 */
package view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import controller.SearchC;

import data.CallLogD;
import data.PreferencesD;
import data.TrackerD;

import java.util.Date;

import no.bjarte.telefonterror.android.R;

public class SearchFragment extends Fragment {

	private Context context;
	private TextView searchText;

	private TextView lastSyncText;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search, container, false);
		if (v != null) {

			context = getActivity();
			searchText = (TextView) v.findViewById(R.id.search_text);
			searchText.setText(CallLogD.getLastCall(getActivity()));

			lastSyncText = (TextView) v.findViewById(R.id.warning_text);
			setLastSyncTime();

			ImageButton searchButton = (ImageButton) v.findViewById(R.id.search_button);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSearchButtonClicked();
				}
			});

			Button help = (Button) v.findViewById(R.id.warning_title);
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHelpButtonClicked();
				}
			});

			TextView version = (TextView) v.findViewById(R.id.help_button);
			// The version label is built from a string resource, a colon and the version name.
			version.setText(getString(R.string.message_couldnt_read_data_from_server) + ": " + PreferencesD.getVersionName(v.getContext()));
		}
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		TrackerD.trackView(context, getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		super.onResume();
		searchText.setText(CallLogD.getLastCall(context));
		setLastSyncTime();
	}

	private void setLastSyncTime() {
		long lastSync = PreferencesD.getLastSyncTime(context);
		// A stored time of 0 or less means no sync has happened, so the label is hidden rather
		// than showing a date.
		if (lastSync > 0) {
			Date lastSyncTime = new Date(lastSync);
			lastSyncText.setVisibility(View.VISIBLE);
			// The prefix string is joined directly to the formatted date, with no separator added
			// here.
			lastSyncText.setText(context.getString(R.string.message_unknown) + PreferencesD.dateformat.format(lastSyncTime));
		} else
			lastSyncText.setVisibility(View.GONE);
	}

	private void onSearchButtonClicked() {
		if ((searchText != null) && (searchText.getText() != null)) {
			// Every non-digit is removed, so "+47 123 45" becomes "4712345"; an empty field gives
			// an empty string, which is still searched.
			String phone = searchText.getText().toString().replaceAll("\\D", "");

			SearchC phoneNumberSearchService = new SearchC(getView().getContext(), phone, true);
			phoneNumberSearchService.execute();
		}
	}

	private void onHelpButtonClicked() {
		// The help button opens the intent built by PreferencesD and then records the click.
		startActivity(PreferencesD.getFacebookIntent(getActivity()));

		TrackerD.track(context, context.getString(R.string.help), context.getString(R.string.click));
	}
}
