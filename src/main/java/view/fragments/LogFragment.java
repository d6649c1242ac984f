/*
 * Shows the stored log text and, for Pro users, offers copy and delete actions in the options
 * menu. The text is reloaded from LogService when the view is created, on every resume, and after
 * a confirmed delete. context is set in onCreateView and every other method uses it, so they
 * depend on the view having been created first. Pro status is checked when the menu is built and
 * again when each action runs.
 */
package view.fragments;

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

import data.PurchasePreferences;

import no.bjarte.telefonterror.android.R;

import services.LogService;
import services.TrackerService;

import view.ui.Infobox;

public class LogFragment extends Fragment {

    /**
     * Holds the host activity; it is assigned in onCreateView and is null before then.
     */
    private Context context;
    private TextView logText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_log, container, false);

        if(view != null) {
            context = getActivity();
            logText = (TextView) view.findViewById(R.id.log_text);
            // Without this flag onCreateOptionsMenu is never called for this fragment.
            setHasOptionsMenu(true);
            repopulateLog();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerService.trackView(context, this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        repopulateLog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Free users get no menu entries from this fragment, not even those in R.menu.main.
        if(PurchasePreferences.getHasPurchasedPro(context)) {

            inflater.inflate(R.menu.main, menu);

            // The order values 10 and 20 place copy ahead of delete.
            final MenuItem menuItemCopy = menu.add(0, R.id.menu_copy, 10, R.string.menu_copy);
            menuItemCopy.setIcon(R.mipmap.ic_action_copy);
            MenuItemCompat.setShowAsAction(menuItemCopy, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            final MenuItem menuItemDelete = menu.add(0, R.id.menu_delete, 20, R.string.menu_delete);
            menuItemDelete.setIcon(R.mipmap.ic_action_trash);
            MenuItemCompat.setShowAsAction(menuItemDelete, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        // Ids this fragment does not own go to the superclass, which leaves them unconsumed, so
        // the activity can handle them.
        switch (item.getItemId()) {
            case R.id.menu_copy:
                copyLogToClipboard();
                consumed = true;
                break;
            case R.id.menu_delete:
                clearLog();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;

    }

    /**
     * Does nothing unless the user is Pro. Replaces the primary clip with the whole log as plain
     * text, then shows a confirmation Infobox and records a tracking event.
     */
    private void copyLogToClipboard() {
        if(PurchasePreferences.getHasPurchasedPro(context)) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Phonecheck.example logg", LogService.getLog(context));
            clipboard.setPrimaryClip(clip);

            Infobox clipboardToast = new Infobox(context, "", context.getString(R.string.message_log_copied_to_clipboard), "");
            clipboardToast.show();
            TrackerService.track(context, context.getString(R.string.tracking_category_change_preferences), context.getString(R.string.tracking_changed_preferences_copy_log));
        }
    }

    /**
     * Only opens a confirmation dialog with a custom layout. Nothing is deleted until the positive
     * button is pressed, and cancelling just closes the dialog.
     */
    private void clearLog() {
        if(PurchasePreferences.getHasPurchasedPro(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.alertdialog_confirmdeletelog, null));

            builder.setPositiveButton(context.getString(R.string.message_log_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The order is clear, track, then repopulate, so the view switches to the
                    // empty-log message at once instead of waiting for the next resume.
                    LogService.clearLog(context);
                    TrackerService.track(context, context.getString(R.string.tracking_category_change_preferences), context.getString(R.string.tracking_changed_preferences_delete_log));
                    repopulateLog();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.message_log_cancel_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * A non-empty log is shown as it is. An empty string is replaced by the message_log_empty
     * text.
     */
    private void repopulateLog() {
        String log = LogService.getLog(context);
        if(!log.equals("")) logText.setText(log);
        else logText.setText(getResources().getString(R.string.message_log_empty));
    }
}
