/*
 * Shows a one-button dialog whose body is a layout chosen by AlertType; constructing the object
 * shows the dialog at once, and nothing is kept afterwards.
 */
package view.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import no.bjarte.telefonterror.android.R;

public class Alert {

	/**
	 * Show an alert dialog about something that just happened, for example purchase complete.
	 */
	public Alert(Activity activity, AlertType alertType) {
		// A null activity shows nothing.
		if (activity != null) {
			int layout = 0;
            switch (alertType) {
                case THANKYOU:
                	layout = R.layout.alertdialog_thankyou;
                    break;

                case ERROR:
                	layout = R.layout.alertdialog_error;
                    break;
            }

			// The layout stays 0 only for a type the switch does not match, and then no dialog is
			// shown.
			if (layout != 0) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				LayoutInflater inflater = activity.getLayoutInflater();
				alertDialog.setView(inflater.inflate(layout, null));
				// With a null listener the OK button just closes the dialog.
				alertDialog.setPositiveButton(android.R.string.ok, null);
				alertDialog.create().show();
			}
		}
	}

	public enum AlertType {
		THANKYOU,
		ERROR
	}
}
