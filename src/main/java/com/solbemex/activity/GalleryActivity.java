/*
 * Shows one magazine as a swipeable page gallery: onCreate reads the magazine and publication ids
 * from the intent extras, then createGallery parses the magazine's skeleton.xml into sorted pages
 * and adds one page view per page, with tappable buttons for each supported page action. On large
 * screens it also fills a thumbnail strip and section buttons that scroll that strip. Tapped
 * action buttons arrive in onActionPerform, which opens the gallery, document, link, mail, video
 * or audio target; the search item starts SearchActivity, whose returned page number is shown
 * after a delay.
 */
package com.solbemex.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solbemex.SolretoApp;
import com.solbemex.SolretoStore;
import com.solbemex.MagazineStore;
import com.solbemex.R;
import com.solreto.base.SolretoListener;
import com.solreto.content.Action;
import com.solreto.content.Page;
import com.solreto.content.PageFactory;
import com.solreto.content.Section;
import com.solreto.net.Downloader;
import com.solreto.util.BitmapHelper;
import com.solreto.view.FileImage;
import com.solreto.view.ImageAction;
import com.solreto.view.ImageGallery;
import com.solreto.view.PDFImage;
import com.solreto.view.PageImage;
import com.solreto.view.ThumbImage;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends BaseActivity 
					implements View.OnClickListener, ImageAction.OnActionListener {

	private ImageGallery mGallery;
	/**
	 * Magazine folder path ending in a slash; page file names are appended to it.
	 */
	private String mPath;
	private int mPubId,mMagazineId;
	private EditText search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);

		Bundle b = getIntent().getExtras();

		// get magazineid
		mMagazineId = b.getInt(KEY_ID);
		// Both ids are kept because sections are looked up and searches are started with them
		// later.
		mPubId = b.getInt(KEY_SUB_ID);

		setMyTitle(b.getString(KEY_TITLE));

        mGallery = (ImageGallery) findViewById(R.id.gallery_image);
		mGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideNavigator();
			}
		});
		
		mPath = MagazineStore.getPath(mMagazineId)+"/";
        EasyTracker.getTracker().sendView("Magazine-" + mMagazineId);

        createGallery();

        // PAGE_NR is a 1-based page number; showPage converts it to a screen index.
        if(b.containsKey("PAGE_NR")) {
            showPage(b.getInt("PAGE_NR"));
        }
	}
	
	private void showPage(final int pagenr){
		// The timer waits 5000 ms before its first run, and the task cancels the timer during that
		// run, so the 1000 ms period never repeats it. For pagenr 12 the gallery moves to screen
		// index 11.
		final Timer myTimer = new Timer();
		final ProgressDialog progress= new ProgressDialog(this);
		progress.setMessage(String.format(getString(R.string.wait_gotopage),pagenr));
		progress.show();
		TimerTask action = new TimerTask() {
        @Override
        public void run() {
                runOnUiThread(new Runnable() {
                	public void run() { mGallery.setCurrentScreen(pagenr-1); }
                });
                progress.dismiss();
                myTimer.cancel();
                }
        };
        myTimer.schedule(action,5000,1000);		
	}
	
	private void showOrHideNavigator() {
		View navigator = findViewById(R.id.gallery_navigator);
		// Toggles between VISIBLE and GONE; GONE also frees the navigator's layout space.
		navigator.setVisibility(navigator.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);

    	// These setters use the menu items that super.onCreateOptionsMenu has just created, so
    	// they must follow that call.
    	enableIndexMenuLabel();
       	setBackEnable(true);
    	// disable setting menu
       	setMenuEnable(false);

		// The item is found again by its title in onOptionsItemSelected, where its action view
		// serves as the search field.
		menu.add(getString(R.string.pref_search)).setIcon(R.drawable.ic_action_search).setActionView(R.layout.collapsible_edittext).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Base handling runs first, so home still finishes the activity and the settings, contact
		// and privacy entries still open.
		super.onOptionsItemSelected(item);
        // Id 90 is the index item added by the base class.
        if(item.getItemId()==90) {
        	showOrHideNavigator();
        }
        if(item.getTitle().equals(getString(R.string.pref_search))) {
			search=(EditText)item.getActionView();
			search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only an Enter key-down with IME_NULL starts a search; other editor actions
					// return false and are left to the default handling.
					if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
						performSearch(search.getText().toString());
						handled = true;
					}
					return handled;
				}
			});
			// Focus and a forced keyboard let the user type as soon as the field expands.
			search.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
		return true;
	}
	
    private void performSearch(String searchText) {
        Intent intent= new Intent(this, SearchActivity.class);
        intent.putExtra("SEARCHITEM", searchText);
        // Here KEY_ID carries the publication id and KEY_SUB_ID the magazine id, the reverse of
        // the keys onCreate reads.
        intent.putExtra("LOCATION", 2);
        intent.putExtra(KEY_ID, mPubId);
        intent.putExtra(KEY_SUB_ID, mMagazineId);
        startActivityForResult(intent,24);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked, so any RESULT_OK is taken as a page pick; a missing
		// pagenr extra gives 0, which showPage turns into screen index -1.
		if(resultCode == RESULT_OK) {
			int result=data.getIntExtra("pagenr",0);
			showPage(result);
		}
	}
    
	protected Hashtable<Integer,Bitmap> createBitmapCache() {
		// Keys are action type codes matching the cases in onActionPerform: 1 gallery, 2 document,
		// 3 link, 4 mail, 5 video, 6 audio.
		Hashtable<Integer,Bitmap> map = new Hashtable<Integer,Bitmap>();
		map.put(1, getBitmap(R.drawable.action_gallery));
		map.put(3, getBitmap(R.drawable.action_link));
		map.put(2, getBitmap(R.drawable.action_doc));
		map.put(4, getBitmap(R.drawable.action_mail));
		map.put(5, getBitmap(R.drawable.action_video));
		map.put(6, getBitmap(R.drawable.action_audio));
		return map;
	}

	protected List<ImageAction> createImageActions(Hashtable<Integer,Bitmap> cache,Page page) {
		List<ImageAction> list = new ArrayList<ImageAction>();
		List<Action> actions = page.getActions();
		for(Action a : actions) {
			Bitmap bitmap = cache.get(a.getType());
			// Actions whose type has no icon in the cache get no button and so never reach
			// onActionPerform.
			if(bitmap!=null) {
				ImageAction ica = new ImageAction(bitmap,a);
				ica.setOnActionListener(this);
				list.add(ica);
			}
		}
		return list;
	}
	
	protected void createGallery() {
		byte[] skeletonXml = SolretoStore.readFile(mPath + "skeleton.xml");
		
		List<Page> pages = PageFactory.parsePages(new String(skeletonXml));
		// Pages follow Page's natural order after sorting, so index i in the gallery and the
		// thumbnail strip follows that order, not the order in the XML.
		Collections.sort(pages);
		
		Hashtable<Integer,Bitmap> buttons = createBitmapCache();
										
        boolean largeMem = SolretoApp.hasLargeMemory();
        boolean largeScreen = SolretoApp.hasLargeScreen();
        
        ViewGroup thumbc = (ViewGroup) findViewById(R.id.gallery_thumb);
        
        for(int i=0;i<pages.size();i++) {
        	
        	Page p = pages.get(i);
        	
        	PageImage pImage;
        	
        	// With large memory each page is built from its PDF plus a preview image; otherwise
        	// only the preview JPEG is shown.
        	if(largeMem) {
        		int memorySize = SolretoApp.getMemorySize();
        		// The size passed on is 1024 times the multiplier: a memory size over 32 gives
        		// 1024 × 2560 = 2,621,440, otherwise 1024 × 1536 = 1,572,864.
        		int sizeMultiply = memorySize > 32 ? 2560 : 1536;
        		pImage = new PDFImage(this, mPath+p.getId()+"_pdf.pdf", mPath+p.getId()+"_preview.jpg", 1024 * sizeMultiply);
        	} else {
        		pImage = new FileImage(this, mPath+p.getId()+"_preview.jpg");
        	}

        	pImage.setActions(createImageActions(buttons,p));
        	
        	mGallery.addView(pImage);
        	
        	if(largeScreen) {
	        	// The thumb stores its index i, which onClick passes straight to setCurrentScreen.
	        	ThumbImage thumb = new ThumbImage(this, i, mPath+p.getId()+"_thumb.jpg");
	        	thumb.setOnClickListener(this);
	        	thumbc.addView(thumb);        		
        	}        	
        }
        
        if(largeScreen) {
	        // Section buttons are built only on large screens, where the thumbnail strip they
	        // scroll exists.
	        List<Section> sections=MagazineStore.get(mPubId, mMagazineId).getSections();
	
	        if(sections!=null && sections.size()>0) {
	        	findViewById(R.id.gallery_section_holder).setVisibility(View.VISIBLE);
	        	ViewGroup vg = (ViewGroup)findViewById(R.id.gallery_section);
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	for(Section sec : sections) {
	        		View view = inflater.inflate(R.layout.section, null);
	        		vg.addView(view);
	        		Button btn = (Button)view.findViewById(R.id.section_button);
	        		// The button's view id is reused to hold the section's first page, which
	        		// onClick reads back.
	        		btn.setId(sec.getFromPage());
	        		btn.setText(sec.getName());
	        		btn.setOnClickListener(this);
	        	}
	        }
        }
	}
	
	private Bitmap getBitmap(int rid) {
		return BitmapHelper.decodeRawResource(getResources(), rid);
    }

	@Override
	public void onActionPerform(ImageAction sender) {
		Action a = sender.getAction();
		switch (a.getType()) {
		case 1:
			openGallery(a);
			break;
		case 2:
			openDocument(a.getUrl());
			break;
		case 3:
			openLink(a.getUrl());
			break;
		case 4:
			openEmail(a.getUrl());
			break;
		case 5:
			openVideo(a.getUrl());
			break;
		case 6:
			openAudio(a.getUrl());
			break;
		default: break;
		}
	}

	@Override
	public void onClick(View v) {
		
		// Thumbs move the gallery to their page; section buttons only scroll the thumbnail strip
		// to the section's first page.
		if(v instanceof ThumbImage) {
			
			int screen = ((ThumbImage)v).getScreen();
			mGallery.setCurrentScreen(screen);
			
		} else if(v instanceof Button){
			
	        ViewGroup thumbScroller = (ViewGroup)findViewById(R.id.gallery_thumb_holder);
	        ViewGroup thumbView = (ViewGroup)findViewById(R.id.gallery_thumb);
			
			// Page numbers start at 1, so a section starting at page 5 scrolls to thumb child 4;
			// indexes outside the strip are ignored.
			int index = v.getId()-1;
			if(index < thumbView.getChildCount() && index >= 0) {
				thumbScroller.scrollTo(thumbView.getChildAt(index).getLeft(), 0);
			}
		}
	}

	protected void openGallery(Action action) {
		EasyTracker.getTracker().sendEvent("Multimedia", null, "OpenGallery", null);
		Intent intent = new Intent(this, ImageActivity.class);
		intent.putExtra(BaseActivity.KEY_CONTENT, action);
		startActivity(intent);
	}
	
	protected void openDocument(String url) {
		EasyTracker.getTracker().sendEvent("Multimedia", null, "OpenDocument", null);
		// Every document is written to the same file in the public Downloads folder, replacing the
		// previous one.
		final String docname = "/solreto-doc.pdf";
		final String tempFile=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + docname;
        // The PDF viewer is started from the listener's onSuccess, once the downloader reports the
        // download.
        Downloader.getInstance().getToFile(url,tempFile, new SolretoListener(this){
            public void onSuccess(byte[] data) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	Uri uri= Uri.fromFile(new File(tempFile));
            	intent.setDataAndType(uri, "application/pdf");
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	GalleryActivity.this.startActivity(intent);
            }
        });
	}
	
	protected void openLink(String url) {
		EasyTracker.getTracker().sendEvent("Multimedia", null, "OpenLink", null);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
	
	protected void openEmail(String email) {
		EasyTracker.getTracker().sendEvent("Multimedia", null, "OpenMail", null);
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		// EXTRA_EMAIL expects an array of addresses, so the single address is wrapped in one.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		startActivity(intent);		
	}
	
	protected void openVideo(String url) {
		EasyTracker.getTracker().sendEvent("Multimedia", null, "OpenVideo", null);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		startActivity(intent);		
	}
	
	protected void openAudio(String url) {
		EasyTracker.getTracker().sendEvent("Multimedia", null, "OpenAudio", null);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "audio/*");
		startActivity(intent);		
	}
}
