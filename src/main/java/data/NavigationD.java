package data;

import android.content.Context;
import android.support.v4.app.Fragment;

import no.bjarte.telefonterror.android.R;

import view.LogFragment;
import view.PurchaseFragment;
import view.SearchFragment;

/**
 * The three Pro arrays, and the three full arrays, must keep the same length and order. Index i of
 * fragments, titles and icons describes one tab.
 */
public class NavigationD {

    /**
     * Return the right set of fragments.
     *
     * @return
     */
    public static Fragment[] getFragmentsPro() {
        // Creates new fragment instances on every call, so callers never get the same objects
        // back.
        return new Fragment[]{
                new SearchFragment(),
                new LogFragment()
        };
    }

    /**
     * Return the right set of fragment titles.
     *
     * @param context
     * @return
     */
    public static String[] getFragmentTitlesPro(Context context) {
        return new String[]{
                context.getResources().getString(R.string.menu_manual_search),
                context.getResources().getString(R.string.message_unknown_number)
        };
    }

    /**
     * Return the right set of fragment icons.
     *
     * @return
     */
    public static int[] getFragmentIconsPro() {
        return new int[]{
                R.mipmap.ic_action_trash,
                R.mipmap.ic_action_clock
        };
    }

    /**
     * Return the right set of fragments.
     *
     * @return
     */
    public static Fragment[] getFragments() {
        // The full set is the Pro set with the purchase tab prepended at index 0. For example, a
        // Pro length of 2 gives 3 entries.
        int fragmentsProLength = getFragmentsPro().length;
        Fragment[] fragments = new Fragment[fragmentsProLength + 1];
        fragments[0] = new PurchaseFragment();
        System.arraycopy(getFragmentsPro(), 0, fragments, 1, fragmentsProLength);
        return fragments;
    }

    /**
     * Return the right set of fragment titles.
     *
     * @param context
     * @return
     */
    public static String[] getFragmentTitles(Context context) {
        int fragmentTitlesProLength = getFragmentTitlesPro(context).length;
        String[] titles = new String[fragmentTitlesProLength + 1];
        // Must stay at index 0 to match PurchaseFragment in getFragments.
        titles[0] = context.getResources().getString(R.string.menu_pay);
        System.arraycopy(getFragmentTitlesPro(context), 0, titles, 1, fragmentTitlesProLength);
        return titles;
    }

    /**
     * Return the right set of fragment icons.
     *
     * @return
     */
    public static int[] getFragmentIcons() {
        int fragmentIconsProLength = getFragmentIconsPro().length;
        int[] icons = new int[fragmentIconsProLength + 1];
        // Must stay at index 0 to match the purchase tab in getFragments.
        icons[0] = R.mipmap.ic_action_cart;
        System.arraycopy(getFragmentIconsPro(), 0, icons, 1, fragmentIconsProLength);
        return icons;
    }
}
