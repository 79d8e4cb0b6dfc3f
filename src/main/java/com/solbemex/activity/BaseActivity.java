/*
 * Supplies the shared shell for the app's screens: onCreate installs a base layout with a tiled
 * striped action bar background, and setContentView then inflates each subclass's own layout into
 * a stub inside it. The options menu holds a hidden refresh item, a hidden index item and an
 * overflow submenu with settings, contact and privacy entries; subclasses show or hide these
 * through the setter methods, which work only after the menu exists. Selections are matched mostly
 * by title and routed to the settings screen or to dialogs created on first use, with reloadScreen
 * as the hook subclasses override to refresh after login, logout or registration.
 */
package com.solbemex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewStub;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solbemex.AccountStore;
import com.solbemex.R;
import com.solreto.base.SolretoActivity;
import com.solreto.dialog.SolretoContact;
import com.solreto.dialog.SolretoLogin;
import com.solreto.dialog.SolretoPrivacy;
import com.solreto.dialog.SolretoRegister;
import com.solreto.dialog.SolretoSpc;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base activity its create a main layout.
 * */
public class BaseActivity extends SolretoActivity {

    /**
     * Intent extra keys shared by subclasses; GalleryActivity reads the magazine id under KEY_ID
     * and the publication id under KEY_SUB_ID.
     */
    public static String KEY_ID = "ID";
    public static String KEY_SUB_ID = "SUB_ID";
    public static String KEY_TITLE = "TITLE";
    public static String KEY_CONTENT = "CONTENT";

    /**
     * Each dialog is created on first use and then reused, so its dismiss listener is attached
     * only once.
     */
    private SolretoContact contactDialog;
    private SolretoLogin loginDialog;
    private SolretoRegister registerDialog;
    private SolretoPrivacy privacyDialog;
    private SolretoSpc spcDialog;

    /**
     * These fields are set in onCreateOptionsMenu and are null before it, so the setters below
     * must not run earlier.
     */
    private MenuItem refreshmenuitem=null;
    private MenuItem indexmenuitem=null;
    private MenuItem settingsmenuitem=null;
    private MenuItem loginmenuitem=null;
    private MenuItem logoutmenuitem=null;
    private MenuItem registermenuitem=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the parent's setContentView directly, because this class overrides setContentView
        // to fill the stub inside this base layout.
        super.setContentView(R.layout.base);

        BitmapDrawable bg = (BitmapDrawable)getResources().getDrawable(R.drawable.bg_striped);
        // REPEAT on both axes tiles the stripe pattern across the whole action bar instead of
        // stretching it.
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        getSupportActionBar().setBackgroundDrawable(bg);
        getSupportActionBar().setIcon(R.drawable.ic_action_cdo);
    }

    @Override
    public void setContentView(int layoutResId){
        // A ViewStub can be inflated only once, so each activity calls this a single time, after
        // super.onCreate has loaded the base layout that contains the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.body);
        stub.setLayoutResource(layoutResId);
        stub.inflate();
    }

    public void setMyTitle(CharSequence title){
        getSupportActionBar().setTitle(title);
        setTitle(title);
    }

    protected void processCatalog(boolean first){}

    /**
     * Hides or shows the whole overflow submenu, since settingsmenuitem holds the submenu's own
     * item, not the settings entry inside it.
     */
    public void setMenuEnable(boolean visibility){
    	settingsmenuitem.setVisible(visibility);
    }

    public void enableIndexMenuLabel(){
    	indexmenuitem.setVisible(true);
    }

    protected void setIndexMenuLabel(String toggle) {
        indexmenuitem.setTitle(toggle);
    }

    protected void setRefreshEnabled(boolean visibility) {
        refreshmenuitem.setVisible(visibility);
    }

    public void setBackEnable(boolean visibility){
    	getSupportActionBar().setDisplayHomeAsUpEnabled(visibility);
    }

    protected void processBack(){
    	finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 1; it starts hidden until a subclass calls setRefreshEnabled(true).
        menu.add(Menu.NONE,1,Menu.NONE,"Refresh").setIcon(R.drawable.ic_action_reload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        refreshmenuitem=menu.getItem(menu.size()-1);
        refreshmenuitem.setVisible(false);

    	// Id 90 is what GalleryActivity checks to toggle its navigator; the item stays hidden
    	// until enableIndexMenuLabel is called.
    	menu.add(Menu.NONE,90,80,"Index").setIcon(R.drawable.ic_action_list_2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	indexmenuitem=menu.getItem(menu.size()-1);
    	indexmenuitem.setVisible(false);

    	SubMenu subMenu = menu.addSubMenu("Menu");

    	subMenu.add(R.string.pref_settings).setIcon(R.drawable.ic_action_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // info items
        subMenu.add(R.string.pref_account_contact).setIcon(R.drawable.ic_action_globe).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        subMenu.add(R.string.pref_account_privacy).setIcon(R.drawable.ic_action_show).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // getItem returns the item that opens the submenu, so the custom overflow icon and
        // always-show flag apply to the submenu button itself.
        settingsmenuitem = subMenu.getItem();
    	settingsmenuitem.setIcon(R.drawable.ic_action_overflow);	// force my own overflow icon
        settingsmenuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The checks below are separate ifs, not else branches, so after the home case finishes
    	// the activity its title is still compared against the other entries.
    	if (item.getItemId() == android.R.id.home){
    		// home-menu
            Intent returnIntent = new Intent();
            // prepare for a result back
            setResult(RESULT_OK,returnIntent);
    		finish();
    	}

        // Entries are matched by displayed title, so changing a title in the string resources
        // changes which branch runs.
        if(item.getTitle().equals(getString(R.string.pref_settings))) {
           	// start application info
           	Intent intent = new Intent(this, SettingActivity.class);
           	startActivity(intent);
        }

        if(item.getTitle().equals(getString(R.string.pref_account_login))) {
            login();
        }

        if(item.getTitle().equals(getString(R.string.pref_account_logout))) {
            logout();
        }

        if(item.getTitle().equals(getString(R.string.pref_account_register))) {
            register();
        }

        if(item.getTitle().equals(getString(R.string.pref_account_contact))) {
            contact();
        }

        if(item.getTitle().equals(getString(R.string.pref_account_privacy))) {
            privacy();
        }

        // Returns true for every item, including ones no branch handled.
        return true;
    }

    protected void login() {
        if (loginDialog == null) {

            loginDialog = new SolretoLogin(this);
            loginDialog.setOnDismiss(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    // Only a login that AccountStore reports after the dialog closes triggers a
                    // reload; a dialog closed without logging in does nothing.
                    if (AccountStore.isLoggedIn()) {
                        reloadScreen();
                    }
                }
            });
        }
        loginDialog.show();
    }

    /**
     * Empty by default; subclasses override it to redraw after the account state changes.
     */
    protected void reloadScreen(){

    }

    protected void logout() {
        // The screen reloads unconditionally after the stored login is cleared.
        AccountStore.clearLogin();
        reloadScreen();
    }

    protected void register() {
        if (registerDialog == null) {

            registerDialog = new SolretoRegister(this);
            registerDialog.setOnDismiss(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    if (AccountStore.isLoggedIn()) {
                        reloadScreen();
                    }
                    // The dialog's info value picks a follow-up: 1 opens the subscription dialog
                    // and 2 the privacy dialog; any other value opens nothing.
                    int info = registerDialog.getInfo();
                    if (info == 1) // subscript
                    {
                        subscript();
                    }
                    if (info ==2) // privacy
                    {
                        privacy();
                    }
                }
            });
        }
        registerDialog.show();
    }

    protected void contact() {
		// An analytics view hit is sent each time the dialog is opened, not only when it is
		// created.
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
		EasyTracker.getTracker().sendView("TermsConditions");
        if (privacyDialog == null) {
            privacyDialog = new SolretoPrivacy(this);
        }
        privacyDialog.show();
    }
}
