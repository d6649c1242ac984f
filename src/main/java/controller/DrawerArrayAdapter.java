/*
 * Supplies the rows of a navigation drawer list, each pairing the title and the icon resource
 * found at the same index of two parallel arrays.
 */
package controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import no.bjarte.telefonterror.android.R;

public class DrawerArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] itemTitles;
    private final int[] itemIcons;

    /**
     * The titles array handed to the superclass sets the adapter's count, so itemIcons must be at
     * least as long or getView throws for the extra positions.
     */
    public DrawerArrayAdapter(Context context, String[] itemTitles, int[] itemIcons) {
        super(context, R.layout.drawer_list_item, itemTitles);
        this.context = context;
        this.itemTitles = itemTitles;
        this.itemIcons = itemIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String itemTitle = itemTitles[position];
        int itemIcon = itemIcons[position];

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is never reused. Passing false leaves
        // attaching the row to the list.
        View rowView = inflater.inflate(R.layout.drawer_list_item, parent,
                false);
        if(rowView != null) {
            TextView title = (TextView) rowView.findViewById(R.id.title);
            title.setText(itemTitle);
            ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
            icon.setImageResource(itemIcon);
            // The title doubles as the icon's accessibility description.
            icon.setContentDescription(itemTitle);
        }

        return rowView;

    }

}
