/*
 * Shows one publication's magazines: a large book view with the selected issue's title and
 * description, plus a shelf of all issues. downloadPub fetches the publications and then the first
 * publication's magazine list. loadMagazines sorts that list, selects its first issue, fills the
 * views and starts a thread for missing thumbnails and covers. The action button downloads and
 * unzips the selected issue's package when it is free or allowed after login and verification, and
 * opens GalleryActivity once the package directory exists. checkUpdate records newer server
 * versions, which showDialogVersion offers when an issue is picked.
 */
package com.solbemex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solbemex.AccountStore;
import com.solbemex.SolretoApp;
import com.solbemex.SolretoStore;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.dialog.SolretoPrompt;
import com.solreto.dialog.SolretoPurchase;
import com.solreto.dialog.SolretoVersion;
import com.solreto.net.DownloadResult;
import com.solreto.net.DownloadStatus;
import com.solreto.net.Downloader;
import com.solreto.net.IDownloadListener;
import com.solreto.net.IDownloader;
import com.solreto.util.ZipHelper;
import com.solreto.view.BookImage;
import com.solreto.view.BookShelf;
import com.solreto.view.BookShelves;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Collections;
import java.util.List;

public class MagazineActivity extends SherlockFragment implements View.OnClickListener {
	public static String KEY_ID="ID";
	public static String KEY_SUB_ID="SUB_ID";
	public static String KEY_TITLE="TITLE";
	public static String KEY_CONTENT="CONTENT";

	/**
	 * Static, so it is shared across instances; onAttach sets it, and every listener and
	 * background thread posts UI work through it.
	 */
	private static Activity attachedActivity=  null;

	private int mPubId;							// 出版物id
	private BookShelves mShelves;   			// 期刊条目
	private Magazine mMagazine;					// 当前期刊
	private List<Magazine> mCollection;        //  期刊集合
	private boolean confirm = true;
	/**
	 * Thread returned by getToFile for the package download; it is interrupted when another issue
	 * is picked and on pause or detach.
	 */
	private Thread mDownloadThread;
	private View mainview = null;
	
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState){
    	 mainview = inflater.inflate(R.layout.magazine, container, false);

	 // A fixed 128 until loadMagazines replaces it with the loaded publication's id; the tracker
	 // view name below uses this preset value.
	 mPubId = 128;
	 findViewById(R.id.magazine_login).setOnClickListener(
	         new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
		    processDownload();
		 }});

	 EasyTracker.getTracker().sendView("Publication-" + mPubId);
	 
	 mShelves = (BookShelves) findViewById(R.id.magazine_others);
	 // The load starts during view creation, and onResume calls downloadPub again, so the list is
	 // usually requested twice on first show.
	 loadPub();

     return mainview;                                             
	}

	/**
	 * Downloads when the store is empty or the first publication is flagged for a magazine update;
	 * otherwise shows the stored data and, when online, checks for newer versions. Only the first
	 * publication is ever used.
	 */
	protected void loadPub(){
		List<Publication> pubs = PublicationStore.getAll();
		if(pubs == null || pubs.size() < 1 || pubs.get(0).isUpdateMgz()){
			downloadPub();
		} else {
			loadMagazines(pubs.get(0));
			if(SolretoApp.hasInternetConnection()){
				checkUpdate();
			}
		}
	}

	/**
	 * Two chained requests: the magazine list is requested only after the publication list parses
	 * and PublicationStore.update saves it, using the first publication's id. The shelf reload is
	 * posted to the UI thread.
	 */
	protected void downloadPub() {
		 String url = SolretoApp.getUrl(R.string.url_publications);
		
		 Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
			@Override
			public void onSuccess(byte[] rawData) {
				String content = new String(rawData);
				List<Publication> result = ContentFactory.getPublications(content);
				if (result == null)
					return;
				
				boolean isSaved = PublicationStore.update(result);
				if (!isSaved) {
					return;
				}
				final int pubId = result.get(0).getId();
				String url = String.format(
						SolretoApp.getUrl(R.string.url_publication_list), pubId);
				 
				Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
					@Override
					public void onSuccess(byte[] rawData) {
						String content = new String(rawData);
						List<Magazine> mgzs = ContentFactory.getMagazines(content);
						if (mgzs != null && MagazineStore.update(pubId, mgzs)) {
							attachedActivity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									loadMagazines(PublicationStore.getAll().get(0));
								}
								
							});
						}
					}
					
				});
			}
		});
	}
	
	protected void loadMagazines(Publication publication) {
		// The thumb pass of an earlier load walks the shelf and the list that are replaced below,
		// so it is stopped first.
		if(mThumbThread != null){
			mThumbThread.interrupt();
		}
		// From here on, mPubId holds the loaded publication's id instead of the preset value.
		mPubId = publication.getId();
		mCollection = publication.getMagazines();
		// Magazine's natural order decides the shelf order, and the first after sorting becomes
		// the selected issue. A publication with no magazines yet shows none, and selects none.
		Collections.sort(mCollection);
		if(mCollection.isEmpty()){
			return;
		}
		mMagazine = mCollection.get(0);
		
		updateBookInfo();
		updateShelves();
		
		// Without a connection, no thumbnail or cover pass starts, and images appear only from the
		// store.
		if(SolretoApp.hasInternetConnection()){
			mThumbThread = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadThumbs();
				}
			});
			mThumbThread.start();
		}
	}
	
	public void reloadMagazines(){
		downloadPub();
	}
	
	/**
	 * Looks only inside the inflated layout, so it works only after onCreateView has set mainview.
	 */
	public View findViewById(int viewid){
		return mainview.findViewById(viewid);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedActivity = activity;
	}
	
	// 更新提示
	protected void checkUpdate() {
		// Failures are ignored. On success, every stored magazine is compared with every server
		// entry by id. A higher version copies the metadata and drops the cached thumb so it is
		// fetched again. A content version above both the installed one and the already noted one
		// is recorded with confirm set to 1. For example, installed 2, noted 2 and server 3 give
		// noted 3; the same server value later changes nothing. The store is saved once per
		// response.
		String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), mPubId);

		   Downloader.getInstance().get(url, new IDownloadListener() {
			@Override
			public void onFinish() {
			}
			@Override
			public void onFailure(int errorCode) {}
			@Override
			public void onProgress(long loaded, long total) {
			}
			@Override
			public void onStart() {
			}
			@Override
			public void onSuccess(byte[] rawData) {
				String content = new String(rawData);
				List<Magazine> mgzs = ContentFactory.getMagazines(content);
				if(mgzs == null) return;
				boolean change = false;
				for(Magazine mgz: mCollection){
					for(Magazine mNew: mgzs){
						if(mNew.getId() == mgz.getId() && mNew.getVersion() > mgz.getVersion()){
							mgz.setVersion(mNew.getVersion());
							mgz.setName(mNew.getName());
							mgz.setDescription(mNew.getDescription());
							mgz.setDate(mNew.getDate());
							MagazineStore.removeThumb(mgz.getId());
							change = true;
						}
						// 提示增量更新
						if(mNew.getId() == mgz.getId() && 
								mNew.getContentVersion() > mgz.getContentVersion() &&
								mNew.getContentVersion() > mgz.getNewVersion()){
							mgz.setNewVersion(mNew.getContentVersion());
							mgz.setConfirm(1);
							change = true;
						}
					}
				}
				if(change){
					PublicationStore.saveAll();
				}
			}
		});
	}

	 

	/**
	 * Picks the first image found among the stored cover, the magazine thumb and the publication
	 * thumb; with none, the book view keeps its previous image.
	 */
	protected void updateBookInfo() {

		BookShelf book = (BookShelf) findViewById(R.id.magazine_book);
		int id = mMagazine.getId();
		if(MagazineStore.hasImage(id)){
			book.setBookImage(MagazineStore.getImage(id), true);
		} else if(MagazineStore.hasThumb(id)){
			book.setBookImage(MagazineStore.getThumb(id), true);
		} else if(PublicationStore.hasThumb(mPubId)){
			book.setBookImage(PublicationStore.getThumb(mPubId), true);
		}
		
		TextView text = (TextView) findViewById(R.id.magagine_title);
		text.setText(mMagazine.getName());

		TextView text1 = (TextView) findViewById(R.id.magazine_description);
		text1.setText(mMagazine.getDescription());
	}

	
	/**
	 * Adds one image per magazine in mCollection order; downloadThumbs relies on child i matching
	 * mCollection entry i.
	 */
	protected void updateShelves() {
		
		mShelves.removeAllViews();

		for (int i = 0; i < mCollection.size(); i++) {
			final Magazine mgz = mCollection.get(i);
			final int id = mgz.getId();

			final BookImage image = new BookImage(attachedActivity, id, mgz.getName());

			image.setOnClickListener(this);

			if(MagazineStore.hasThumb(id)){
				byte[] thumbData  = MagazineStore.getThumb(id);
				image.setRawData(thumbData);
			}

			mShelves.addView(image);
		}
	}
	
	@Override
	public void onClick(View view) {
		BookImage image = (BookImage) view;
		// Re-clicking the selected issue does nothing. A different issue becomes selected, any
		// package download in progress is interrupted, and the version dialog is offered only when
		// that issue's package is already stored.
		for (Magazine mgz : mCollection) {
			// 寻找期刊对象
			if (mgz.getId() == image.getId() && mMagazine != mgz) {
				mMagazine = mgz;
				updateBookInfo();
				
				if(mDownloadThread != null){
					mDownloadThread.interrupt();
				}
				
				showAction(false);
				if(hasPackage()){
					showDialogVersion();
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		downloadPub();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Resets the button text to match whether the selected issue's package exists.
		showAction(false);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if(mDownloadThread != null){
			mDownloadThread.interrupt();
		}
		if(mThumbThread != null){
			mThumbThread.interrupt();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if(mDownloadThread != null){
			mDownloadThread.interrupt();
		}
		if(mThumbThread != null){
			mThumbThread.interrupt();
		}
	}
	
	protected void processDownload(){
		// Nothing is selected before the publication's magazines are loaded.
		if(mMagazine == null){
			return;
		}
		
		// Without a package: free issues download directly, paid ones need a login and then server
		// verification. With a package, the gallery opens.
		if(!hasPackage()){
			if(mMagazine.isFree()){
				downloadData();
			} else {
				if(AccountStore.isLoggedIn()){
					verifyAndDownload();
				} else {
					SolretoPrompt dialog = new SolretoPrompt(attachedActivity);
					// Closing the login prompt proceeds only if the user actually logged in.
					dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dlg) {
							if(AccountStore.isLoggedIn()){
								verifyAndDownload();
							}
						}
					});
					dialog.show();
				}
			}
		} else {
			final Intent intent = new Intent(attachedActivity, GalleryActivity.class);
			intent.putExtra(KEY_ID, mMagazine.getId());
			intent.putExtra(KEY_TITLE, mMagazine.getName());
			intent.putExtra(KEY_SUB_ID, mPubId);
			
			// Missing details are fetched first; if they do not parse, the gallery does not open.
			if(!mMagazine.hasDetail()){
				String url = String.format(
						SolretoApp.getUrl(R.string.url_magazine_detail), mMagazine.getId());
				Downloader.getInstance().get(url, new SolretoListener(attachedActivity){
					@Override
					public void onSuccess(byte[] rawData) {
						String content = new String(rawData);
						Magazine mgz = ContentFactory.getMagazine(content);
						if(mgz != null){
							mMagazine.updateBy(mgz);
							mMagazine.setHasDetail(true);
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
	 * True hides the button and shows the progress box; false does the reverse. The label says
	 * read or download depending on whether the package exists.
	 */
	protected void showAction(boolean isOnAction){
		boolean hasPackage = hasPackage();
		
		int actionId = hasPackage ? R.string.text_read_magazine : R.string.text_download_content;
		
		Button button =  (Button) findViewById(R.id.magazine_login);
		button.setText(actionId);
		button.setVisibility(isOnAction?View.GONE:View.VISIBLE);
		
		View box = findViewById(R.id.magazine_download_box);
		box.setVisibility(isOnAction?View.VISIBLE:View.GONE);
	}

	protected void showDialogVersion(){
		// Shown only when checkUpdate has raised the confirm flag and the noted content version is
		// above the installed one.
		if(mMagazine.getConfirm() > 0 && mMagazine.getNewVersion() > mMagazine.getContentVersion()){
			SolretoVersion versionDialog = new SolretoVersion(attachedActivity){
				@Override
				public void onAccept(){
					super.onAccept();
					// Accepting downloads the whole package again.
					downloadData();
				}
				@Override
				public void onCancel(){
					super.onCancel();
					// Only a dismissal that isAlertDismiss reports clears the flag; checkUpdate
					// raises it again only for a still newer content version.
					if(isAlertDismiss()){
						mMagazine.setConfirm(0);
						PublicationStore.saveAll();
					}
				}
			};
			versionDialog.setName(mMagazine.getName());
			versionDialog.show();
		}
	}
	
	/**
	 * An issue counts as downloaded when its unzipped package directory exists.
	 */
	protected boolean hasPackage(){
		if(mMagazine == null){
			return false;
		}
		String zipFile = MagazineStore.getPath(mMagazine.getId());
		return SolretoStore.existDir(zipFile);
	}
	
	protected void updateProgress(int percentage){
		ProgressBar progress = (ProgressBar) findViewById(R.id.magazine_progress);
		progress.setProgress(percentage);
	}
	
	protected void alertPurchase(final PurchaseInfo purchaseInfo){
		SolretoPurchase dialog = new SolretoPurchase(attachedActivity, purchaseInfo);
		dialog.show();
	}
	
	/**
	 * Asks the server whether the selected issue may be downloaded. Allowed starts the download,
	 * refused shows the purchase dialog on the UI thread, and an unparsable reply does nothing.
	 */
	protected void verifyAndDownload(){
		int id = mMagazine.getId();
		String url = String.format(SolretoApp.getUrl(R.string.url_magazine_verify), id);
		Downloader.getInstance().get(url, new SolretoListener(attachedActivity){
			@Override
			public void onSuccess(byte[] rawData) {
				String content =new String(rawData);
				final PurchaseInfo info = ContentFactory.getPurchaseInfo(content);
				if(info == null)
					return;
				if(info.isAllowed()){
					downloadData();
				} else {
					attachedActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							alertPurchase(info);
						}});
				}
			}
		});
	}
	
	/**
	 * Switches the screen to progress, then downloads the package into a temp file; the listener's
	 * callbacks handle unpacking and the UI.
	 */
	protected void downloadData(){
		attachedActivity.runOnUiThread(new Runnable(){ 
			@Override
			public void run() {showAction(true);}});

		 final TextView mStatus = (TextView) findViewById(R.id.magazine_percent);
		 final String tempFile = SolretoStore.getTempFile();
		 final int id = mMagazine.getId();
	 	 
		String url = String.format(SolretoApp.getUrl(R.string.url_magazine_package), id);
		mDownloadThread  = Downloader.getInstance().getToFile(url, tempFile, new IDownloadListener() {
			private PowerManager.WakeLock wl;
			@Override
			public void onStart() {
				PowerManager pm = (PowerManager) attachedActivity.getSystemService(Context.POWER_SERVICE);
		        // A full wake lock keeps the device awake for the whole download; onFinish
		        // releases it.
		        this.wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Magazine Download"); 
		        this.wl.acquire();
			}

			@Override
			public void onSuccess(byte[] rawData) {
				SolretoStore.ensureDir(MagazineStore.getHomeFolder());
				// The package is unpacked into the issue's folder. Only on success is the temp
				// file deleted and a pending content version marked installed, with its confirm
				// flag cleared.
				boolean result = ZipHelper.unzip(tempFile, MagazineStore.getPath(id));
				if(result){
					SolretoStore.deleteFile(tempFile);
					if(mMagazine.getNewVersion() > mMagazine.getContentVersion()){
						mMagazine.setContentVersion(mMagazine.getNewVersion());
						mMagazine.setConfirm(0);
						PublicationStore.saveAll();
					}
				}
			}

			@Override
			public void onProgress(long loaded, long total) {
				// Only positive totals update the display; for example 512 of 2048 bytes gives
				// 25%.
				if(total > 0){
					final int percentage = (int)(loaded * 100 /total);
					updateProgress(percentage);
					attachedActivity.runOnUiThread(new Runnable (){
						@Override
						public void run() {
					
							try{
								// getString throws IllegalStateException once the fragment is
								// detached; the catch then skips the text update.
								StringBuilder sb = new StringBuilder(getString(R.string.text_download));
								sb.append(": ").append(percentage).append("%");
								mStatus.setText(sb.toString());
							} catch (IllegalStateException e){					
							} 
						}});
				}
			}

			@Override
			public void onFailure(int errorCode) {
			}

			@Override
			public void onFinish() {
				this.wl.release();
				attachedActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showAction(false);
					}});
			}
		});
		
	}
	
	private Thread mThumbThread;
	/**
	 * Runs on mThumbThread in two passes: first the shelf thumbnails, then the large covers. Each
	 * result goes to the store, and the view changes are posted to the UI thread.
	 */
	protected void downloadThumbs() { 
		try{
			SolretoStore.ensureDir(MagazineStore.getHomeFolder());
			
			String baseUrl = SolretoApp.getUrl(R.string.url_base);
			IDownloader downloader = Downloader.getInstance();
			
			for(int i=0; i < mShelves.getChildCount(); i++){
				final BookImage image = (BookImage)mShelves.getChildAt(i);
				if(!image.hasData()){
					// Index i ties shelf child i to mCollection entry i, which works because
					// updateShelves built the children in that order.
					String url = baseUrl + mCollection.get(i).getThumb();
					DownloadResult result = downloader.getSync(url);
					int status = result.getStatus();
					// Only DOWNLOADED is treated as a usable result; other results leave the slot
					// empty.
					if(status == DownloadStatus.DOWNLOADED){
						final byte[] data = result.getData();
						
						attachedActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								image.setRawData(data);
								image.requestLayout();
								mShelves.invalidate();
							}
						});
						
						MagazineStore.saveThumb(image.getId(), data);
					}
				}
				// Sleeps between items give an interrupt a place to end both passes through the
				// catch below.
				Thread.sleep(20);
			}
			
			// download image
			for(Magazine mgz:mCollection){
				if(!MagazineStore.hasImage(mgz.getId())){
					final DownloadResult result = downloader.getSync(baseUrl + mgz.getImage());
					// As with the thumbs, only DOWNLOADED is a usable cover; other results change
					// nothing.
					if(result.getStatus() == DownloadStatus.DOWNLOADED){
						// Only the selected issue's book view is refreshed now; other covers are
						// stored for updateBookInfo to find later.
						if(mgz.getId() == mMagazine.getId()){
							
							attachedActivity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									BookShelf book =(BookShelf) findViewById(R.id.magazine_book);
									book.setBookImage(result.getData());
								}});
						}
						MagazineStore.saveImage(mgz.getId(), result.getData());
					}
					Thread.sleep(20);
				}
			}
		}catch(InterruptedException e){
		}

	}

}
