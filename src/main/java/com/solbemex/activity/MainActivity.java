/*
 * Hosts a swipeable set of tabs in an action-bar activity and routes menu actions to search,
 * settings, account and information dialogs. onCreate builds a TabsAdapter and attaches it to the
 * ViewPager and the title indicator. It then adds a news page on newer platform levels and a
 * magazine page whose "mode" argument is false. The options menu is built once in
 * onCreateOptionsMenu. onOptionsItemSelected matches the picked item by its title string, or by id
 * 1 for Refresh, which looks up the current page's fragment by its pager tag and asks it to
 * reload. Dialogs are created on first use and then reused, and the login and register dismiss
 * listeners switch the account menu items through reloadScreen.
 */
package com.solbemex.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solbemex.AccountStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solreto.content.Publication;
import com.solreto.dialog.SolretoContact;
import com.solreto.dialog.SolretoLogin;
import com.solreto.dialog.SolretoPrivacy;
import com.solreto.dialog.SolretoRegister;
import com.solreto.dialog.SolretoSpc;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {
	
	private static final String[] CONTENT = new String[] { "News", "Magazines", "Catalogs" };
	PageIndicator mIndicator;
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	/**
	 * Both are written only by the page listener in onCreate: refreshmenu records that a page was
	 * selected, and tempindicator keeps that page's position.
	 */
	private boolean refreshmenu = false;
	private int tempindicator = 0;
	/**
	 * Assigned in onCreateOptionsMenu to the item that opens the overflow submenu.
	 */
	private MenuItem settingsmenuitem = null;
	private MenuItem loginmenuitem = null;
	private MenuItem logoutmenuitem = null;
	private MenuItem sortmenuitem = null;
	private MenuItem registermenuitem = null;	
	private SolretoLogin loginDialog;
	private SolretoRegister registerDialog;
	private SolretoContact contactDialog;
	private SolretoSpc spcDialog;
	private SolretoPrivacy privacyDialog;	
	private EditText search;
	
	public ViewPager getViewPager(){
		return mViewPager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_titles_bottom);
		
		// set up the tabs for pages
		
		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		// A limit of 3 covers every tab this adapter holds, so pages stay attached and
		// getCachedFragment can find them by tag when Refresh is pressed.
		mViewPager.setOffscreenPageLimit(3);
		
		mIndicator =(TitlePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				
				// A page change is recorded only while sortmenuitem is null.
				if (sortmenuitem == null){
					tempindicator = position;
					refreshmenu = true;
				}
				
				
			}
			
		});
		
		// tiled striped background for the action bar
		
		BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
		// Repeating in both directions tiles the stripes across an action bar of any width instead
		// of stretching the bitmap.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		
		getSupportActionBar().setBackgroundDrawable(bg);
		getSupportActionBar().setIcon(R.drawable.ic_action_cdo);
		getSupportActionBar().setTitle(R.string.long_app_name);
		
		// clear cached publications that have no publication date
		
		List<Publication> pubs = PublicationStore.getAll();
		// Only the first publication is checked. If three are cached and the first has no date
		// string, all three are removed; if the first has one, none are removed even when later
		// ones lack it.
		if (pubs != null && pubs.size() > 0) {
			if (pubs.get(0).getLast_published_atAsString() == null)
				PublicationStore.removeAll();
		}

		// setup the pages

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){		
			// The news tab exists only above Gingerbread MR1, so there news is position 0 and
			// magazines position 1; on older levels magazines is the only page, at 0. The Refresh
			// branch in onOptionsItemSelected relies on this layout.
			mTabsAdapter.addItem(getString(R.string.text_news), NewsActivity.class, null);
		}
		
		Bundle b = new Bundle();
		b.putBoolean("mode", false); 

		mTabsAdapter.addItem(getString(R.string.text_standard), MagazineActivity.class, b);
		EasyTracker.getInstance().activityStart(this);		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the tracking that onCreate started.
		EasyTracker.getInstance().activityStop(this);
	}
		@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem item = menu.add(
				getString(
						R.string.pref_search)); 
		item.setIcon(R.drawable.ic_action_search);
		// onOptionsItemSelected casts this action view to EditText, so the layout's root must be
		// an EditText.
		item.setActionView(R.layout.collapsible_edittext); 
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		// Id 1 is how onOptionsItemSelected recognizes Refresh; the other items are added without
		// an explicit id and are matched by title.
		MenuItem refreshItem = menu.add(Menu.NONE,
				1, Menu.NONE, "Refresh");

		refreshItem.setIcon(R.drawable.ic_action_reload);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		SubMenu subMenu = menu.addSubMenu("Menu");
		
		MenuItem settingsItem = subMenu.add(R.string.pref_settings);
		settingsItem.setIcon(R.drawable.ic_action_settings);
		settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		MenuItem contactItem = subMenu.add(R.string.pref_account_contact);
		contactItem.setIcon(R.drawable.ic_action_globe);
		contactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		
		MenuItem privacyItem =  subMenu.add(R.string.pref_account_privacy);
		privacyItem.setIcon(R.drawable.ic_action_show);
		privacyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// getItem returns the submenu's own entry, so the overflow icon with SHOW_AS_ACTION_ALWAYS
		// makes it a permanent action-bar button.
		settingsmenuitem = subMenu.getItem();
		settingsmenuitem.setIcon(R.drawable.ic_action_overflow);
		settingsmenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each title check runs independently, and the method returns true for every item, so
		// every selection counts as handled here.
		if (item.getTitle().equals(getString (R.string.pref_search))){
			// A new editor listener replaces the old one each time the search item is picked.
			search = (EditText) item.getActionView();
			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        // This only fires for action IME_NULL with an Enter key-down event. Key-up and
			        // other editor actions fall through unhandled, so the search runs once per
			        // Enter press.
			        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			            // hide virtual keyboard
			            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			            // The keyboard is hidden before SearchActivity starts so it does not stay
			            // open over the new screen.
			            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
			            performSearch(search.getText().toString());
			        	handled = true;
			        }
			        return handled;
			    }
			});			    		    
		    search.requestFocus();	    
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    // SHOW_FORCED opens the keyboard right after the expanded field takes focus.
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);			    	
		}
		
		if (item.getTitle().equals(getString (R.string.pref_settings))){
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		}
		if (item.getTitle().equals(getString(R.string.pref_account_login))) {
			login();
		}

		if (item.getTitle().equals(getString(R.string.pref_account_logout))) {
			logout();
		}

		if (item.getTitle().equals(getString(R.string.pref_account_register))) {
			register();
		}
		
		if (item.getTitle().equals(getString(R.string.pref_account_contact))) {
			contact();
		}
		
		if (item.getTitle().equals(getString(R.string.pref_account_privacy))) {
			privacy();
		}
		
		if (item.getItemId()  == 1){
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
					// On these levels position 0 is news and any later position is a magazine
					// page.
					if (mViewPager.getCurrentItem() > 0){
						MagazineActivity magazineTab = (MagazineActivity) getCachedFragment(mViewPager.getCurrentItem());
																		
						magazineTab.reloadMagazines();
					}
					else{
					
						NewsActivity newsTab = (NewsActivity) getCachedFragment(mViewPager.getCurrentItem());								
						newsTab.loadData();
					}				
				}
				else{
					// On older levels only position 0, the magazine page, is refreshed.
					if (mViewPager.getCurrentItem() == 0){
						MagazineActivity magazineTab = (MagazineActivity) getCachedFragment(mViewPager.getCurrentItem());
						
						magazineTab.reloadMagazines();	
					}				
				}
		}		

		return true;

	}

		/**
		 * true selects sort_2 and false selects sort_1; nothing changes while sortmenuitem is
		 * null.
		 */
		private void setSortIcon(boolean datesort) {
			if (sortmenuitem != null) {
				if (datesort) {
					sortmenuitem.setIcon(R.drawable.ic_action_sort_2);
				} else {
					sortmenuitem.setIcon(R.drawable.ic_action_sort_1);
				}
			}

		}
		
		/**
		 * The query is passed under SEARCHITEM, together with fixed LOCATION and ID extras.
		 */
		private void performSearch(String searchquery){
			Intent i = new Intent(this, SearchActivity.class);
			i.putExtra("SEARCHITEM", searchquery);
			i.putExtra("LOCATION", 1);
			i.putExtra("ID", 128);
			startActivity(i);			
		}

		protected void login() {
			// The dialog and its dismiss listener are created only once; later calls show the same
			// instance.
			if (loginDialog == null) {
				loginDialog = new SolretoLogin(this);
				loginDialog.setOnDismiss(new DialogInterface.OnDismissListener() {
					// Check if the user is now logged in
					@Override
					public void onDismiss(DialogInterface dlg) {
						// The menu is switched only when the dialog closes with a stored login, so
						// cancelling leaves it unchanged.
						if (AccountStore.isLoggedIn()) {
							reloadScreen();
						}
					}
				});
			}

			loginDialog.show();
		}

		/**
		 * Shows or hides the sort item, and has no effect while it is null.
		 */
		public void setSortEnabled(boolean enabled) {
			if (sortmenuitem != null) {
				sortmenuitem.setVisible(enabled);
			}

		}
		
		protected void reloadScreen() {
			// When logged in, only logout is visible; when logged out, login and register are
			// visible and logout is hidden.
			if (AccountStore.isLoggedIn()) {
				loginmenuitem.setVisible(false);
				registermenuitem.setVisible(false);
				logoutmenuitem.setVisible(true);
			} else {
				loginmenuitem.setVisible(true);
				registermenuitem.setVisible(true);
				logoutmenuitem.setVisible(false);
			}
		}

		protected void logout() {
			// The stored login is cleared first so that isLoggedIn reports false inside
			// reloadScreen and the login and register items reappear.
			AccountStore.clearLogin();
			reloadScreen();
		}

		protected void register() {
			if (registerDialog == null) {
				registerDialog = new SolretoRegister(this);
				registerDialog
						.setOnDismiss(new DialogInterface.OnDismissListener() {
							// Check if the user is now logged in
							@Override
							public void onDismiss(DialogInterface dlg) {
								if (AccountStore.isLoggedIn()) {
									reloadScreen();
								}
								// This runs whatever the login outcome. getInfo picks a follow-up
								// dialog: 1 opens the subscription dialog, 2 opens privacy, and
								// any other value opens nothing.
								int info = registerDialog.getInfo();
								if (info ==1){
									subscript();										
								}
								if (info == 2){
									privacy();										
								}
							}
						});
			}

			registerDialog.show();
		}
		
		protected void contact() {
			// A screen view is sent on every call, including when the cached dialog is reused.
			EasyTracker.getTracker().sendView("Information");
			if (contactDialog == null) {
				contactDialog = new SolretoContact(this);
				
			}

			contactDialog.show();
		}
		
		protected void subscript() {

			if (spcDialog == null) {
				spcDialog = new SolretoSpc(this);
			}
			spcDialog.show();
		}
		
		protected void privacy() {
			// As in contact, the view is reported on every call before the cached dialog is shown.
			EasyTracker.getTracker().sendView("TermsConditions");
			if (privacyDialog == null) {
				privacyDialog = new SolretoPrivacy(this);
			}
			privacyDialog.show();			
		}
		
		// fragments created by FragmentPagerAdapter are tagged "android:switcher:<viewId>:<position>"
		private SherlockFragment getCachedFragment(int pos){
		    // findFragmentByTag returns null when no fragment with this tag is in the manager.
		    return (SherlockFragment) this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + pos);
		}				

	
	/**
	 * Holds tab descriptors in insertion order, so position n is the nth addItem call.
	 * FragmentPagerAdapter calls getItem only when no fragment is already tagged for a position,
	 * and getItem builds a fresh fragment from the stored class and arguments.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * An unchangeable record of a tab's title, its fragment class and its argument bundle,
		 * which may be null.
		 */
		static final class TabInfo {
			private final String name;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _name, Class<?> _class, Bundle _args) {
				name = _name;
				clss = _class;
				args = _args;
			}
		}
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		public TabsAdapter(SherlockFragmentActivity activity, FragmentManager fm) {
			super(fm);
			mContext = activity;
		}

		public void addItem(String name, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(name, clss, args);
			mTabs.add(info);
			// The notification lets the pager and indicator pick up the new page count.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// The class must be a Fragment subclass with a public no-argument constructor, or
			// instantiate throws.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The title indicator displays this string for the page.
			return mTabs.get(position).name;
		}
	}
	
}
