/*
 * Shows publications of one type as book images on a shelf: catalog publications when the "mode"
 * argument is true, standard ones when it is false. onStart rebuilds the shelf when
 * PublicationStore reports a newer update time. It fetches the publication list when the store
 * asks for an update and a connection exists. Otherwise it starts a background pass that fills in
 * missing thumbnails. Download callbacks and the thumbnail thread send view changes back through
 * the attached activity's UI thread. A click prunes removed magazines, refreshes the magazine list
 * if the publication is flagged, then starts an Intent naming MagazineActivity.
 */
package com.solbemex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.solbemex.SolretoApp;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solreto.base.SolretoListener;
import com.solreto.comparator.PublicationComparator;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.net.DownloadResult;
import com.solreto.net.DownloadStatus;
import com.solreto.net.Downloader;
import com.solreto.net.IDownloader;
import com.solreto.view.BookImage;
import com.solreto.view.BookShelves;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LibraryActivity extends SherlockFragment implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; onAttach sets it, and it supplies the context for
	 * the book images and listeners and the runOnUiThread target for background work.
	 */
	private static Activity attachedActivity = null;
	
	private BookShelves mShelves;
	private Thread mThread;
	/**
	 * Store update time the shelf last reflects; null until the first build, which forces onStart
	 * to build.
	 */
	private Date mLastUpdate;
	private boolean mMode;
	private View mainview = null;
/**
 * When true, updateShelves sorts with PublicationComparator; when false, the store's order is
 * kept.
 */
private boolean datesort=true;  //排序

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState){
   	 mainview = inflater.inflate(R.layout.library, container, false);
		
 	    // A Bundle without "mode" yields false, so standard publications are shown.
 	    mMode  = getArguments().getBoolean("mode");
		 
		if(mMode){
			EasyTracker.getTracker().sendView("Catalogs");
		} else {
			EasyTracker.getTracker().sendView("Publications");
		}
		 
		// updateShelves and downloadThumbs both use mShelves, so they can only run after this
		// assignment.
		mShelves = (BookShelves) mainview.findViewById(R.id.shelf_pubs);
    return mainview;                                             
}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedActivity = activity;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each branch that runs clears this, because a rebuild or a list download already starts a
		// thumbnail pass when one is needed.
		boolean updateThumb = true;
		if(mLastUpdate == null || mLastUpdate.before(PublicationStore.getUpdateTime())){
	        updateShelves();
	        mLastUpdate = PublicationStore.getUpdateTime();
	        updateThumb = false;
		}

		if(PublicationStore.requireUpdate() && SolretoApp.hasInternetConnection()){
			downloadData();
			updateThumb = false;
		}
		
		if(updateThumb && SolretoApp.hasInternetConnection()){
			mThread = new Thread(new Runnable(){
				@Override
				public void run() {
					downloadThumbs();
				}
			});
			mThread.start();
		}	
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mThread != null) {
			mThread.interrupt();
		}
	}

	/**
	 * Switches between catalog and standard publications and rebuilds the shelf at once.
	 */
	protected void processCatalog(boolean isCatalog){
		mMode = isCatalog;
		updateShelves();
 	}

	public boolean getIsDatesort(){
		return this.datesort;
	}
	protected void updateShelves() {
		final List<Publication> pubs = PublicationStore.getAll();
		// A null list from the store leaves the current shelf as it is.
		if(pubs == null)
			return;
		List<Publication> cPubs = new ArrayList<Publication>();
		for(Publication pub : pubs){
			// Types are compared case-insensitively; a type other than catalog or standard is
			// never shown.
			if("catalog".equalsIgnoreCase(pub.getType()) && mMode){
				cPubs.add(pub);
			}
			if("standard".equalsIgnoreCase(pub.getType()) && !mMode){
				cPubs.add(pub);
			}
		}
		
		// The running thumbnail pass walks the shelf children that are removed next, so it is
		// stopped before the rebuild.
		if(mThread != null){
			mThread.interrupt();
		}
		
		boolean thumbNeeded = false;
		mShelves.removeAllViews();
		
		if(datesort){
			PublicationComparator comparator = new PublicationComparator();
			Collections.sort(cPubs,comparator);
	     }

		for (int i = 0; i < cPubs.size(); i++) {
			
			final Publication pub = cPubs.get(i);
			final int id = pub.getId();
			final BookImage image = new BookImage(attachedActivity, id, pub.getName());
			
			image.setOnClickListener(this);
			if(PublicationStore.hasThumb(id)){
				byte[] thumbData  = PublicationStore.getThumb(id);
				image.setRawData(thumbData);
			}else {
				thumbNeeded = true;
			}
			
			mShelves.addView(image);
		}
		if(thumbNeeded){
			mThread = new Thread(new Runnable(){
				@Override
				public void run() {
					downloadThumbs();
				}
			});
			mThread.start();
		}
	}

	@Override
	public void onClick(View view) {
		// The image's id is used as the publication id for the lookup and the intent extra.
		BookImage image = (BookImage) view;
		final int pubId = image.getId();
		final Intent intent = new Intent(attachedActivity, MagazineActivity.class);
		intent.putExtra(MagazineActivity.KEY_ID, pubId);
		Publication pub = PublicationStore.get(pubId);
		
		List<Magazine> mgzs = pub.getMagazines();
		if(mgzs != null){
			boolean change = false;
			for(Iterator<Magazine> i = mgzs.iterator(); i.hasNext(); ){
				Magazine mgz = i.next();
				// A magazine marked for removal is dropped only if its package is not stored; the
				// store is saved once, and only if something was dropped.
				if(mgz.isRemove() && !MagazineStore.hasPackage(mgz.getId())){
					i.remove();
					change = true;
				}
			}
			if(change){
				PublicationStore.saveAll();
			}
		}
		
		
		// For a flagged publication, the screen opens only after a new magazine list has been
		// parsed and MagazineStore.update accepts it; any other result leaves the user here.
		if(pub.isUpdateMgz()){
			String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubId);
			Downloader.getInstance().get(url, new SolretoListener(attachedActivity){
				@Override
				public void onSuccess(byte[] rawData) {
					String content = new String(rawData);
					List<Magazine> mgzs = ContentFactory.getMagazines(content);
					if(mgzs != null && MagazineStore.update(pubId, mgzs)){
						startActivity(intent);
					}
				}
			});
		} else {
			startActivity(intent);
		}
	}
	
	/**
	 * Fetches the publication list; the rebuild is posted to the UI thread, and mLastUpdate is set
	 * there so the next onStart does not rebuild again.
	 */
	protected void downloadData(){
		String url = SolretoApp.getUrl(R.string.url_publications); 
		Downloader.getInstance().get(url, new SolretoListener(attachedActivity){
			@Override
			public void onSuccess(byte[] rawData) {
				String content = new String(rawData);
				List<Publication> result = ContentFactory.getPublications(content);
				if(result != null){
					boolean isSaved = PublicationStore.update(result);
					if(isSaved){
						attachedActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								updateShelves();
								mLastUpdate = PublicationStore.getUpdateTime();
							}
						});
					}
				}
			}
		});
	}


	/**
	 * Runs on a background thread. For each shelf image without data, it fetches the base URL plus
	 * the publication's thumb path synchronously, posts the bytes to the view and caches them in
	 * PublicationStore.
	 */
	protected void downloadThumbs() {
		
		try{
	        IDownloader downloader = Downloader.getInstance();
			
			for(int i=0; i < mShelves.getChildCount(); i++){
				final BookImage image = (BookImage)mShelves.getChildAt(i);
				if(!image.hasData()){
					String url = SolretoApp.getUrl(R.string.url_base);
					url += PublicationStore.get(image.getId()).getThumb();
					DownloadResult result = downloader.getSync(url);
	                int status = result.getStatus();
	                // Only DOWNLOADED counts as a usable result; others leave the slot empty for a
	                // later pass.
	                if(status == DownloadStatus.DOWNLOADED){
						final byte[] rawdata = result.getData();
						attachedActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								image.setRawData(rawdata);
								image.requestLayout();
								mShelves.invalidate();
							}
						});
						
						PublicationStore.saveThumb(image.getId(), rawdata);
					}
				}
				// This sleep is where an interrupt lands; the catch then ends the whole pass
				// quietly.
				Thread.sleep(30);
			}
		}catch(InterruptedException e){}
	}

    /**
     * Stores the sort choice and rebuilds the shelf so it applies immediately.
     */
    public void changesort(boolean dateSort) {
    	datesort = dateSort;
    	updateShelves();

    }
}
