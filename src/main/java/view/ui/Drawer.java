package view.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.AdapterView;
import android.widget.ListView;

import controller.DrawerArrayAdapter;

import data.PurchasePreferences;

import no.bjarte.telefonterror.android.R;

import view.MainActivity;
import view.MainDrawerToggle;
import view.fragments.FragmentCollection;
import view.fragments.SearchFragment;

/**
 * The navigation drawer of MainActivity: the toolbar as action bar, the list of screens (Purchase
 * first for free users) and the toggle. A picked entry is shown in content_frame with its title.
 */
public class Drawer {

	private final MainActivity activity;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private MainDrawerToggle drawerToggle;
	private Fragment[] fragments;
	private String[] titles;

	public Drawer(MainActivity activity) {
		this.activity = activity;
	}

	public void loadDrawer(Bundle savedInstanceState) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		drawerToggle = new MainDrawerToggle(activity, activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);

		if (activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
		}

		updateUi();

		// The search screen is shown first; a recreated activity keeps the fragment it had.
		if (savedInstanceState == null) {
			for (int position = 0; position < fragments.length; position++) {
				if (fragments[position] instanceof SearchFragment)
					selectItem(position);
			}
		}
	}

	/**
	 * Refills the list: the Pro screens when Pro is bought, else the purchase screen in front.
	 */
	public void updateUi() {
		int[] icons;
		if (PurchasePreferences.getHasPurchasedPro(activity)) {
			fragments = FragmentCollection.getFragmentsPro();
			titles = FragmentCollection.getFragmentTitlesPro(activity);
			icons = FragmentCollection.getFragmentIconsPro();
		} else {
			fragments = FragmentCollection.getFragments();
			titles = FragmentCollection.getFragmentTitles(activity);
			icons = FragmentCollection.getFragmentIcons();
		}
		drawerList.setAdapter(new DrawerArrayAdapter(activity, titles, icons));
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		drawerList.setOnItemClickListener(listener);
	}

	public void selectItem(int position) {
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragments[position])
				.commit();
		drawerList.setItemChecked(position, true);
		activity.setTitle(titles[position]);
		closeDrawer();
	}

	public void openDrawer() {
		drawerLayout.openDrawer(GravityCompat.START, false);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	public MainDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}
}
