/*
 * Shows the text returned by LogD.getLog in a TextView, refreshing it when the view is created, on
 * each resume and after clearing. When the Pro flag in PurchasePreferences is set, it adds copy
 * and delete actions to the options menu. Copying puts the log on the clipboard and shows an
 * Infobox. Deleting first asks for confirmation in a dialog and then calls LogD.clearLog. Both
 * actions check the Pro flag again before acting, so they do nothing when it is unset, and screen
 * views and actions are reported through TrackerD.
 */
package view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import data.LogD;
import data.PurchasePreferences;
import data.TrackerD;

import view.ui.Infobox;

import no.bjarte.telefonterror.android.R;

public class LogFragment extends Fragment {

	/**
	 * Set from the host activity in onCreateView; onStart and every action use it, so they depend
	 * on the view having been created first.
	 */
	private Context context;
	private TextView logText;

	public LogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_log, container, false);

		// The fields and the options menu are set up only when inflation produced a view.
		if (v != null) {
			context = getActivity();
			logText = (TextView) v.findViewById(R.id.log_text);
			// Needed so onCreateOptionsMenu is called for this fragment and can add the Pro
			// actions.
			setHasOptionsMenu(true);
			repopulateLog();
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
		repopulateLog();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The flag is read from preferences, where MainActivity stores the result of its purchase
		// query; without it no items are added.
		boolean pro = PurchasePreferences.getHasPurchasedPro(context);
		if (pro) {
			inflater.inflate(R.menu.main, menu);

			// Order values 10 and 20 place copy before delete, and both show as icons when the
			// action bar has room.
			MenuItem copyItem = menu.add(0, R.id.menu_copy, 10, R.string.message_unknown_number_probably_not_telemarketer);
			copyItem.setIcon(R.mipmap.ic_action_copy);
			MenuItemCompat.setShowAsAction(copyItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

			MenuItem deleteItem = menu.add(0, R.id.menu_delete, 20, R.string.mute_phone_hidden_summary_off);
			deleteItem.setIcon(R.mipmap.icon_launcher);
			MenuItemCompat.setShowAsAction(deleteItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {

			case R.id.menu_copy:
				copyLogToClipboard();
				break;
			case R.id.menu_delete:
				clearLog();
				break;

			default:
				// Other items fall through to the base class, whose result is returned.
				consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void copyLogToClipboard() {
		boolean pro = PurchasePreferences.getHasPurchasedPro(context);
		if (pro) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip holds the whole log as plain text under a fixed label.
			ClipData clip = ClipData.newPlainText("Telefonterror.example logg", LogD.getLog(context));
			clipboard.setPrimaryClip(clip);

			// An empty title and an empty sync text make Infobox hide those rows, leaving only the
			// message.
			new Infobox(context, "", context.getString(R.string.permission_error_call_phone), "").show();

			TrackerD.track(context, context.getString(R.string.log), context.getString(R.string.copy_log_to_clipboard));
		}
	}

	private void clearLog() {
		boolean pro = PurchasePreferences.getHasPurchasedPro(context);
		if (pro) {
			// The log is deleted only from the positive button; the negative button just dismisses
			// the dialog and leaves the log intact.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setView(getActivity().getLayoutInflater().inflate(R.layout.alertdialog_confirmdeletelog, null));
			alertDialog.setPositiveButton(context.getString(R.string.permission_error_read_contacts), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					LogD.clearLog(context);
					TrackerD.track(context, context.getString(R.string.log), context.getString(R.string.clear_log));
					// Refreshing after clearing replaces the old text with the empty-log
					// placeholder.
					repopulateLog();
					dialog.dismiss();
				}
			});
			alertDialog.setNegativeButton(context.getString(R.string.only_sync_wifi_summary_off), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.create();
			alertDialog.show();
		}
	}

	private void repopulateLog() {
		String log = LogD.getLog(context);
		// An empty log shows a placeholder string instead of a blank view.
		if (!log.equals(""))
			logText.setText(log);
		else
			logText.setText(getResources().getString(R.string.private_mode_summary_off));
	}
}
