/*
 * Inflates the purchase layout and passes clicks on its button to the host activity, which runs
 * the Pro purchase; the view is tracked on every start.
 */
package view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import no.bjarte.telefonterror.android.R;

import services.TrackerService;

import view.MainActivity;

/**
 * This Fragment displays a button that hands the Pro purchase over to MainActivity
 */

public class PurchaseFragment extends Fragment {

    /**
     * Assigned in onCreateView; onStart uses it for tracking.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_purchase, container, false);

        if(view != null) {
            this.context = getActivity();

            Button purchaseProButton = (Button) view.findViewById(R.id.purchase_pro_button);
            // The cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException on click.
            purchaseProButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).onPurchaseProButtonClicked();
                }
            });

        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerService.trackView(context, this.getClass().getSimpleName());
    }
}
