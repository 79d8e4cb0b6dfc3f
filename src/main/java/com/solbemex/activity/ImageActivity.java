/*
 * Shows the images linked from a page action as a gallery. onCreate adds one empty FileImage per
 * link, then starts a background thread that fetches each link unless TempStore already holds it
 * under the link's hashCode, and fills the matching placeholder on the UI thread. Without a
 * connection it only shows an error toast; onPause interrupts the download thread.
 */
package com.solbemex.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.solbemex.SolretoApp;
import com.solbemex.R;
import com.solbemex.TempStore;
import com.solreto.base.SolretoProgress;
import com.solreto.content.Action;
import com.solreto.net.DownloadResult;
import com.solreto.net.DownloadStatus;
import com.solreto.net.Downloader;
import com.solreto.net.IDownloader;
import com.solreto.view.FileImage;
import com.solreto.view.ImageGallery;

public class ImageActivity extends BaseActivity {

	private Action mAction;
	private ImageGallery mGallery;
	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image);

		Bundle b = getIntent().getExtras();

		mAction = b.getParcelable(KEY_CONTENT);

		mGallery = (ImageGallery) findViewById(R.id.gallery_image);

		if (SolretoApp.hasInternetConnection()) {
			// Placeholders are added in link order, so child i is later matched to link i.
			int count = mAction.getLinks().size();
			for(int i=0;i<count;i++) {
				mGallery.addView(new FileImage(this,null));
			}
			mThread = new Thread(new Runnable(){
				public void run() {
					downloadImages();
				}
			});
			mThread.start();
		} else {
			makeToast(R.string.text_download_error);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// disable setting menu
		setMenuEnable(false);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mThread!=null) {
			// Interrupting lets the download loop stop early through the InterruptedException
			// catch in downloadImages.
			mThread.interrupt();
		}
	}
	
	protected void downloadImages() {
		SolretoProgress progress = new SolretoProgress(this);
		// The progress runnable is posted to the UI thread because this method runs on the
		// download thread.
		runOnUiThread(progress);
		
		TempStore.cleanOldFiles();
		
		try {
			IDownloader downloader = Downloader.getInstance();
			int count = mAction.getLinks().size();
			
			for(int i=0;i<count;i++) {
				String link = mAction.getLinks().get(i);
				// The link's hash is the cache key, so a link fetched before is read from
				// TempStore instead of downloaded again.
				int id = link.hashCode();
				
				if(!TempStore.hasFile(id)) {
					String url = SolretoApp.getUrl(R.string.url_base) + link;
					DownloadResult result = downloader.getSync(url);
					// Only a DOWNLOADED result is saved. Otherwise the placeholder stays empty.
					if(result.getStatus() == DownloadStatus.DOWNLOADED) {
						TempStore.saveFile(id, result.getData());
					}
				}

				if(TempStore.hasFile(id)) {
					final int index = i;
					final String path = TempStore.getPath(id);
					// The pages are views of the gallery, so they are changed on the UI thread.
					runOnUiThread(new Runnable(){
						public void run() {
							FileImage image = (FileImage)mGallery.getChildAt(index);
							image.setImageFile(path);
						}
					});
				}
			}
		} catch (InterruptedException e) {
		}

		// Reached both after the loop ends and after an interruption, so the progress indicator
		// closes in either case.
		progress.dismiss();
	}
}
