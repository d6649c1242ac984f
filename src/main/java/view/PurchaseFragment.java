/*
 * Shows the purchase screen and passes a tap on its button to MainActivity, which runs the in-app
 * purchase flow; the screen view is reported through TrackerD.
 */
package view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import data.TrackerD;

import no.bjarte.telefonterror.android.R;

public class PurchaseFragment extends Fragment {

	private Context context;
	private View v;
	private Button purchaseProButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_purchase, container, false);

		if (v != null) {
			context = getActivity();
			purchaseProButton = (Button) v.findViewById(R.id.purchase_pro_button);
			// The cast requires the host activity to be MainActivity; any other host throws
			// ClassCastException on click.
			purchaseProButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((MainActivity) getActivity()).onPurchaseProButtonClicked();
				}
			});
		}
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		TrackerD.trackView(context, getClass().getSimpleName());
	}

}
