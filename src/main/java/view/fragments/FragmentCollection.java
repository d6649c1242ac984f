/*
 * Builds three parallel arrays of fragments, titles and icons, all in the same order, so index i
 * of each array describes the same tab. The Pro variants hold the search and log entries. The
 * plain variants put the purchase entry at index 0 and shift the Pro entries one place to the
 * right. Callers must pair matching variants so the indexes line up.
 */
package view.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import no.bjarte.telefonterror.android.R;

/**
 * Maintain an order for the displayed Fragments
 */

public class FragmentCollection {

    public static Fragment[] getFragmentsPro(){
        return new Fragment[]{
                new SearchFragment(),
                new LogFragment()
        };
    }

    public static String[] getFragmentTitlesPro(Context context) {
        return new String[]{
                context.getResources().getString(R.string.search_fragment),
                context.getResources().getString(R.string.log)
        };
    }

    public static int[] getFragmentIconsPro(){
        return new int[]{
                R.mipmap.ic_action_search,
                R.mipmap.ic_action_clock
        };
    }

    /**
     * Calls getFragmentsPro twice, so the copied fragments are new instances, not the ones used to
     * read the length. With two Pro entries the result has length 3: Purchase, Search, Log.
     */
    public static Fragment[] getFragments(){
        int length = getFragmentsPro().length;
        Fragment[] fragmentCollection = new Fragment[length+1];
        fragmentCollection[0] = new PurchaseFragment();
        System.arraycopy(getFragmentsPro(), 0, fragmentCollection, 1, length);
        return fragmentCollection;
    }

    /**
     * Same layout as getFragments: the purchase title at index 0, then the Pro titles from index
     * 1.
     */
    public static String[] getFragmentTitles(Context context) {
        int length = getFragmentTitlesPro(context).length;
        String[] titlesCollection = new String[length+1];
        titlesCollection[0] = context.getResources().getString(R.string.purchase_fragment);
        System.arraycopy(getFragmentTitlesPro(context), 0, titlesCollection, 1, length);
        return titlesCollection;
    }

    /**
     * Same layout again: the cart icon at index 0 to match PurchaseFragment, then the Pro icons.
     */
    public static int[] getFragmentIcons() {
        int length = getFragmentIconsPro().length;
        int[] iconsCollection = new int[length+1];
        iconsCollection[0] = R.mipmap.ic_action_cart;
        System.arraycopy(getFragmentIconsPro(), 0, iconsCollection, 1, length);
        return iconsCollection;
    }

}
