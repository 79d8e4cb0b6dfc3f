/*
 * Runs a text search against one of three server endpoints, chosen by the LOCATION extra, and
 * lists the results. A click either returns a page number to the caller or starts getting the
 * chosen magazine. The search reply is parsed in the download callback, and the view update is
 * posted with runOnUiThread to updateDisplay, which flattens the grouped results into
 * allresultItems. After a click, processDownload, secondaryDownload, prepareDownload,
 * verifyAndDownload and downloadData chain through callbacks that refresh the publication's
 * magazine list, check access, download and unzip the package, and re-enter processDownload until
 * the package is on disk, when GalleryActivity is started. The chain shares selectedItem,
 * currentMagazine, location, pubID and magID, so selectedItem must be set before processDownload
 * runs.
 */
package com.solbemex.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.solbemex.AccountStore;
import com.solbemex.SolretoApp;
import com.solbemex.SolretoStore;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solreto.adapter.SearchLazyAdapter;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.content.SearchItem;
import com.solreto.content.SearchItemMagazine;
import com.solreto.content.SearchItemPage;
import com.solreto.dialog.SolretoPrompt;
import com.solreto.dialog.SolretoPurchase;
import com.solreto.net.Downloader;
import com.solreto.util.UrlHelper;
import com.solreto.util.ZipHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchActivity extends BaseActivity
{
	
	/**
	 * Built anew in loadresults; updateDisplay gives it one addSeparatorItem call per section
	 * title and one addItem call per result row, then hands it the flat item list.
	 */
	SearchLazyAdapter sAdapter = null;
	/**
	 * Grouped results parsed from the search reply, replaced as a whole by each successful
	 * response.
	 */
	private List<SearchItem> resultItems = new ArrayList<SearchItem>();
	/**
	 * Rows shown in the list: SearchItemMagazine entries when location is 0 and page entries
	 * otherwise; cleared at the start of each updateDisplay.
	 */
	private List <Object> allresultItems = new ArrayList<Object>();
	
	String searchText = "";
	/**
	 * Search scope from the LOCATION extra: 0 searches everywhere, 1 within publication pubID, 2
	 * within magazine magID. Any other value uses the top-level URL, but updateDisplay adds rows
	 * only for 0 to 2, so the no-items view is shown.
	 */
	int location = 0; 

	ListView mylistView = null;
	RelativeLayout mainLayout = null;
	View noitemView = null;
		
    private Magazine currentMagazine;
	private Thread mDownloadThread;
	
	
	/**
	 * The entry last clicked; the download chain casts it to SearchItemMagazine when location is 0
	 * and to SearchItemPage otherwise.
	 */
	private Object selectedItem = null;
	/**
	 * Scratch path the package zip is downloaded to before it is unzipped; resolved once per
	 * activity instance.
	 */
	final String tempFile = SolretoStore.getTempFile();
	
	/**
	 * Scope ids, set only when the matching extra is present and otherwise left at 0.
	 */
	int pubID;
	int magID; 
	
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        // getExtras is dereferenced directly, so the starting intent must carry extras.
        Bundle b = getIntent().getExtras();
        searchText = b.getString("SEARCHITEM");
        location = b.getInt("LOCATION");
        
		if (b.containsKey(KEY_ID))
		{
			pubID = b.getInt(KEY_ID);
		}
		if (b.containsKey(KEY_SUB_ID))    
		{
			magID = b.getInt(KEY_SUB_ID);
		}
		
		// The shared ImageLoader is configured before any results arrive; updateDisplay attaches a
		// PauseOnScrollListener bound to it.
		SearchActivity.initImageLoader(this);
        
        mainLayout = (RelativeLayout) findViewById(R.id.search_layout);
        mylistView = (ListView) findViewById(R.id.resultlistView);
        
        EasyTracker.getTracker().sendEvent("Search", null,  "StartSearch", null);
        
        loadresults();
       
       
    }
    
   
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	this.setBackEnable(true);
        this.setMenuEnable(false);
    	
        return true;
    }
    
  
    /**
     * Picks the URL template by location and fills it with the encoded text and, for scopes 1 and
     * 2, the id: location 2 with magID 7 formats url_search_magazine with the query and 7.
     */
    private void loadresults() {
    	sAdapter = new SearchLazyAdapter(this, location, searchText);
    			
    	String url;
    	// The text goes into the query string, so spaces and reserved characters are encoded.
    	String query = UrlHelper.encode(searchText);
    	switch (location) {
		case 0:
			url = String.format(
					SolretoApp.getUrl(R.string.url_search_top), query);
			break;
		case 1:
			url = String.format(
					SolretoApp.getUrl(R.string.url_search_pubblication), query, pubID);
			break;
		case 2:
			url = String.format(
					SolretoApp.getUrl(R.string.url_search_magazine), query, magID);
			break;

		default:
			url = String.format(
					SolretoApp.getUrl(R.string.url_search_top), query);
			break;
		}
		
        
		// A null parse result leaves the screen as it is; views are touched only inside the posted
		// Runnable.
		Downloader.getInstance().get(url, new SolretoListener(this) {
			
			
			@Override
			public void onSuccess(byte[] data) {
				resultItems = ContentFactory.getSearchResult(new String(data));
				if (resultItems != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateDisplay();
						}
					});
				}
			}
		});
		
    }
    
    
    /**
     * For location 0 each SearchItem becomes a separator with its title followed by its magazines;
     * for 1 each magazine inside every SearchItem becomes a separator followed by its pages; for 2
     * only pages are added, with no separators.
     */
    private void updateDisplay()  {
		
    	// Clearing first keeps a later reply from appending to the rows of an earlier one.
    	allresultItems.clear();
    	int i = 0;
    	if (location==0) {
			for ( i = 0; i < resultItems.size(); i++)
			{
				
				
				SearchItem si = resultItems.get(i);
				
				
				sAdapter.separators.add(i);
				sAdapter.addSeparatorItem(si.getTitle());
				allresultItems.addAll(si.getMagazines());
						
				for (int j = 0; j< si.getMagazines().size(); j++) {
					sAdapter.addItem();
				}
				
			}
		}
    	
    	if (location==1) {
			for ( i = 0; i < resultItems.size(); i++)
			{
								
				SearchItem si = resultItems.get(i);
				List<SearchItemMagazine> magazines = si.getMagazines();
				
				for (int k=0; k< magazines.size(); k++){
					SearchItemMagazine magazine = magazines.get(k);
					sAdapter.separators.add(k);
					sAdapter.addSeparatorItem(magazine.getTitle());
					allresultItems.addAll(magazine.getPages());
					
					for (int j = 0; j< magazine.getPages().size(); j++) {
						sAdapter.addItem();
					}
				}	
							
			}
		}
    	
    	if (location==2) {
			for ( i = 0; i < resultItems.size(); i++)
			{
								
				SearchItem si = resultItems.get(i);
				List<SearchItemMagazine> magazines = si.getMagazines();
				
				for (int k=0; k< magazines.size(); k++){
					SearchItemMagazine magazine = magazines.get(k);
					allresultItems.addAll(magazine.getPages());
					
					for (int j = 0; j< magazine.getPages().size(); j++) {
						sAdapter.addItem();
					}
				}	
							
			}
		}
    	
    	
    	// A non-empty result swaps the no-items view out for the list; an empty one hides the list
    	// and shows noitemslayout, inflated once and then reused.
    	if (allresultItems.size()>0) {
    		if (noitemView != null) mainLayout.removeView(noitemView);
    		mylistView.setVisibility(View.VISIBLE);
    		
    		sAdapter.setItems(allresultItems);
    		mylistView.setAdapter(sAdapter);
            // With false and true the library keeps loading images during a slow scroll and pauses
            // them during a fling.
            mylistView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
            
            mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            	@Override
            	  public void onItemClick(AdapterView<?> parent, View view,
            			  int position, long id) {
            		
            		EasyTracker.getTracker().sendEvent("Download", null,  "DownloadFromSearch", null);
            		
            		selectedItem = sAdapter.getItem(position);
            		
            		// In magazine scope the click ends the activity and hands the caller the page
            		// number as pagenr instead of downloading.
            		if (location == 2) {
            			
            			Intent returnIntent = new Intent();
            			returnIntent.putExtra("pagenr",((SearchItemPage) selectedItem).getNumber());
                		setResult(RESULT_OK,returnIntent);
                		finish();
            		} else 
            		processDownload();
            	    }

            	});
            
            mylistView.setSelection(0);
             
    	} else {
    		mylistView.setVisibility(View.INVISIBLE);
    		if (noitemView == null)
    			noitemView = getLayoutInflater().inflate(R.layout.noitemslayout, mainLayout, false);
    		mainLayout.addView(noitemView);
    	} 
		
    }
    
    
    public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		int memoryCacheSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			ActivityManager am = ((ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE));
			int memClass = am.getMemoryClass();
			// Integer division truncates: a memory class of 64 gives 8 MB, 20 gives 2 MB.
			memoryCacheSize = (memClass / 8) * 1024 * 1024;
		} else {
			memoryCacheSize = 2 * 1024 * 1024;
		}

		// Images load below normal thread priority, newest request first, with one cached size per
		// image and MD5-based disc file names.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(memoryCacheSize)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
	
	
    /**
     * In top-level scope both ids come from the clicked SearchItemMagazine; otherwise the
     * publication is pubID and the magazine id comes from the clicked page. The stored list is
     * pruned, then refetched first if the publication is flagged for a magazine update.
     */
    protected void processDownload() {
    	
    	int pubId;
    	if (location == 0) pubId = ((SearchItemMagazine) selectedItem).getPubID();
    	else pubId = pubID;
    	
    	int magID;
    	if (location == 0) magID = ((SearchItemMagazine) selectedItem).getId();
    	else magID = ((SearchItemPage) selectedItem).getMagazineID();
    	
    	   	
    	// drop removed magazines that have no package
		Publication pub = PublicationStore.get(pubId);
		// PublicationStore.get is dereferenced at once, so the publication must already be stored;
		// a null magazine list skips pruning.
		List<Magazine> mgzs = pub.getMagazines();
		if (mgzs != null) {
			boolean change = false;
			// The iterator's remove drops entries while walking the list; magazines flagged
			// removed that still hold a package are kept.
			Iterator<Magazine> i = mgzs.iterator();
			
			while (i.hasNext()) {
				Magazine mgz = i.next();
				if (mgz.isRemove()) {
					if (!MagazineStore.hasPackage(mgz.getId())) {
						i.remove();
						change = true;
					}
				}
			}
			
			// Saving only on change avoids rewriting the store when nothing was dropped.
			if (change) {
				PublicationStore.saveAll();
			}
		}
		
		if (pub.isUpdateMgz()) {
			String url = String.format(
					SolretoApp.getUrl(R.string.url_publication_list), pubId);
			
			// Copied into finals so the anonymous callback can read them.
			final int capturedPubId = pubId;
			final int capturedMagId = magID;
			
			Downloader.getInstance().get(url, new SolretoListener(this) {
				@Override
				public void onSuccess(byte[] data) {
					List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
					if (mgzs != null) {
						// The chain goes on only when MagazineStore.update returns true; a false
						// result or an unparsable reply ends it silently.
						if (MagazineStore.update(capturedPubId, mgzs)) {
							secondaryDownload(capturedMagId, capturedPubId);
						}
					}
				}
			});
		} else {
			secondaryDownload(magID, pubId);
		}
	}

    
    
    /**
     * A package counts as present when its unzip directory exists, whatever that directory holds.
     */
    protected boolean hasPackage(int magId) {
		
    	return SolretoStore.existDir(MagazineStore.getPath(magId));
    	
	}
    
    
    /**
     * Without a package, finds the magazine in the stored list and goes to prepareDownload, or
     * fetches the list, stores it and retries. With a package, loads the magazine, fetches missing
     * details, and opens GalleryActivity.
     */
    protected void secondaryDownload(final int magId, final int pubId) {
    	   	
    	if (!hasPackage(magId)) {
    		final int mgzid = magId;
    		Publication pub = PublicationStore.get(pubId);
    		List<Magazine> mgzs = pub.getMagazines();
    		
    		currentMagazine = null;
    		// A publication without a list yet, as processDownload allows, has its list fetched
    		// below.
    		if (mgzs != null) {
    			for (Magazine mg : mgzs) {
    				if (mg.getId() == mgzid) {
    					currentMagazine = mg;
    					break;
    				}
    			}
    		}
    		
    		if (currentMagazine == null) {
    			// find current magazine
    			String url = String.format(
    					SolretoApp.getUrl(R.string.url_publication_list), pubId);
    			
    			
    			// The retry runs only when the fresh list contains the id, so an id the server no
    			// longer lists stops here instead of repeating.
    			Downloader.getInstance().get(url, new SolretoListener(this) {
    				@Override
    				public void onSuccess(byte[] data) {
    					List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
    					if (mgzs != null) {
    						if (MagazineStore.update(pubId, mgzs)) {
    							boolean doit = false;
    							for (Magazine mg : mgzs) {
    				    			if (mg.getId() == mgzid) {
    				    				doit = true;
    				    				break;
    				    			}
    				    		}
    							if (doit) {
        							secondaryDownload(mgzid, pubId);
        						}
    						}
    					}
    				}
    			});
    		} else {
    			// found 
    			prepareDownload();
    		}
    	} else {		
    		// MagazineStore.get is dereferenced at once, so a magazine with a package must also be
    		// in the store.
    		currentMagazine = MagazineStore.get(
    			pubId, magId);        	
    		
    		final Intent intent = new Intent(this, GalleryActivity.class);
    		intent.putExtra(KEY_ID, currentMagazine.getId());
    		intent.putExtra(KEY_TITLE, currentMagazine.getName());
    		intent.putExtra(KEY_SUB_ID, pubId);
    		// Publication scope opens the gallery at the clicked page.
    		if (location==1)
    		intent.putExtra("PAGE_NR", ((SearchItemPage) selectedItem).getNumber());
    		
    		if (!currentMagazine.hasDetail()) {
    			// retrieve from webservice
    			String url = String.format(
    					SolretoApp.getUrl(R.string.url_magazine_detail),
    					currentMagazine.getId());
    			Downloader.getInstance().get(url, new SolretoListener(this) {
    				@Override
    				public void onSuccess(byte[] data) {
    					Magazine mgz = ContentFactory.getMagazine(new String(data));
    					if (mgz != null) {
    						// Details are merged into the stored magazine and saved before the
    						// gallery opens, so later visits skip this request.
    						currentMagazine.updateBy(mgz);
    						currentMagazine.setHasDetail(true);
    						PublicationStore.saveAll();
    						startActivity(intent);
    					}
    				}
    			});
    		} else {
    			startActivity(intent);  
    		}       	
    	}
	}
    
	/**
	 * Free magazines download at once; paid ones need a login and then a server check in
	 * verifyAndDownload.
	 */
	private void prepareDownload() {
		// start downloading
		if (currentMagazine.isFree()) {
			// The publication id comes from the clicked magazine in top-level scope and from pubID
			// otherwise, as in processDownload.
			downloadData((location == 0) ? ((SearchItemMagazine) selectedItem).getPubID(): pubID);
		} else if (AccountStore.isLoggedIn()) {
			verifyAndDownload();
		} else {
			// Without an account, continue only if the prompt was dismissed with a login in place.
			// Download callbacks lead here too, so the prompt is built and shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					SolretoPrompt dialog = new SolretoPrompt(SearchActivity.this);
					dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dlg) {
							if (AccountStore.isLoggedIn()) {
								verifyAndDownload();
							}
						}
					});
					dialog.show();
				}
			});
		}
	}
	
	protected void alertPurchase(PurchaseInfo info) {
		SolretoPurchase dialog = new SolretoPurchase(this, info);
		dialog.show();
	}
	
	/**
	 * Asks the server whether the account may get the current magazine: allowed goes to
	 * downloadData, refused shows a purchase dialog on the UI thread, and an unparsable reply does
	 * nothing.
	 */
	private void verifyAndDownload() {
		int id = currentMagazine.getId();
		String url = String.format(
				SolretoApp.getUrl(R.string.url_magazine_verify), id);
		Downloader.getInstance().get(url, new SolretoListener(this) {
			@Override
			public void onSuccess(byte[] data) {
				final PurchaseInfo info = ContentFactory.getPurchaseInfo(new String(data));
				if (info != null) {
					if (info.isAllowed()) {
						downloadData((location == 0) ? ((SearchItemMagazine) selectedItem).getPubID(): pubID);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								alertPurchase(info);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Streams the package into tempFile, ensures the magazine home folder exists and unzips into
	 * the magazine's path. On success the temp file is deleted and processDownload runs again, now
	 * finding the package and opening the gallery; a failed unzip stops here and leaves tempFile.
	 */
	private void downloadData(final int pubId) {
		int id = currentMagazine.getId();
		String url = String.format(
				SolretoApp.getUrl(R.string.url_magazine_package), id);
		
		mDownloadThread = Downloader.getInstance().getToFile(url, tempFile,
				new SolretoListener(this,
						false, currentMagazine.getName(), PublicationStore.get(pubId).getName()) {
					@Override
					public void onSuccess(byte[] data) {
				
						SolretoStore.ensureDir(MagazineStore.getHomeFolder());
						
						if (ZipHelper.unzip(tempFile,
								MagazineStore.getPath(currentMagazine.getId()))) {
							// clean up the temporary file
							SolretoStore.deleteFile(tempFile);
														
							processDownload();
						}
					}
				});
	}
	
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1)
			if (resultCode==RESULT_OK) {
				// When newVersion exceeds contentVersion, say 3 over 2, contentVersion becomes 3,
				// confirm is reset to 0 and the store saved before processDownload restarts with
				// the current selection; currentMagazine must be set.
				if (currentMagazine.getNewVersion() > currentMagazine
						.getContentVersion()) {
					currentMagazine.setContentVersion(currentMagazine
							.getNewVersion());
					currentMagazine.setConfirm(0);
					PublicationStore.saveAll();
				}
				processDownload();
			}
	}



}
