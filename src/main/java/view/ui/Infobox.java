/*
 * Builds a custom toast with a title, a message and a last-sync line, each hidden when its text is
 * empty, placed where PreferencesD says. Construction only prepares the toast, and show() displays
 * it. If construction had no context or no view, the failure is reported through TrackerD and
 * show() does nothing.
 */
package view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import data.PreferencesD;
import data.TrackerD;

import no.bjarte.telefonterror.android.R;

public class Infobox {
	
	/**
	 * Null when construction failed, which show() checks.
	 */
	private Toast infobox;
	
	public Infobox(Context context, String titleText, String contentText, String lastSyncText) {
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.infobox, null);
	
			if (view != null) {
				TextView title = (TextView) view.findViewById(R.id.title);
				if (titleText.length() > 0)
					title.setText(titleText);
				else
					title.setVisibility(View.GONE);
	
				TextView text = (TextView) view.findViewById(R.id.text);
				if (contentText.length() > 0)
					text.setText(contentText);
				else
					text.setVisibility(View.GONE);
	
				TextView lastSync = (TextView) view.findViewById(R.id.last_sync_text);
				if (lastSyncText.length() > 0)
					lastSync.setText(lastSyncText);
				else
					lastSync.setVisibility(View.GONE);
	
				infobox = new Toast(context);
				// Gravity comes from preferences and both offsets are zero, so the toast sits
				// exactly at that position with no shift.
				infobox.setGravity(PreferencesD.getInfoboxPlacement(context), 0, 0);
				infobox.setDuration(Toast.LENGTH_SHORT);
				infobox.setView(view);
			} else
				TrackerD.trackError(context, getClass().getSimpleName(), "No view to contain infobox", false);
		} else
			TrackerD.trackError(context, getClass().getSimpleName(), "No context to display infobox.", false);
	}
	
	public void show() {
		if (infobox != null)
			infobox.show();
	}
}
