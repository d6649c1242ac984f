/*
 * A drawer toggle that makes MainActivity rebuild its options menu whenever the drawer finishes
 * opening or closing.
 */
package view;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class MainDrawerToggle extends ActionBarDrawerToggle {

	/**
	 * The activity whose menu is invalidated; it is held separately from the Activity passed to
	 * the base constructor.
	 */
	final MainActivity mainActivity;

	public MainDrawerToggle(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openString, int closeString) {
		super(activity, drawerLayout, toolbar, openString, closeString);
		this.mainActivity = mainActivity;
	}

	@Override
	public void onDrawerClosed(View view) {
		mainActivity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		mainActivity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	}
}
