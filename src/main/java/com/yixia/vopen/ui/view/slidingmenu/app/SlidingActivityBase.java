package com.yixia.vopen.ui.view.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.yixia.vopen.ui.view.slidingmenu.SlidingMenu;

/**
 * Interface for activities that work with the SlidingMenu.
 */
public interface SlidingActivityBase {
	
	/**
	 * Show content void.
	 */
	public void showContent();
	
	/**
	 * Show primary menu.
	 */
	public void showMenu();
	
	/**
	 * Show secondary menu.
	 */
	public void showSecondaryMenu();
	
	/**
	 * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
	 */
	public void toggle();
	
	/**
	 * Enable sliding action bar.
	 * 
	 * @param enable true to enable sliding action bar, false otherwise.
	 */
	public void setSlidingActionBarEnabled(boolean enable);
	
	/**
	 * Gets the sliding menu being used.
	 * 
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();
	
	/**
	 * Sets the view behind the content.
	 * 
	 * @param v the v
	 * @param layoutParams the layout params
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams layoutParams);

	/**
	 * Sets the view behind the content from a layout resource.
	 * 
	 * @param id the id
	 */
	public void setBehindContentView(int id);

	/**
	 * Sets the view behind the content.
	 * 
	 * @param view the view
	 */
	public void setBehindContentView(View view);
	
}
