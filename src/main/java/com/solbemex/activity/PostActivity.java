/*
 * Shows one news post over a blurred cover image and, when its read-more button is pressed, runs a
 * chain of network steps that ends by opening the post's magazine in GalleryActivity.
 * processDownload prunes removed magazines and may refresh the publication's magazine list. It
 * then calls secondaryDownload, which opens an unpacked package or finds the magazine and hands it
 * to prepareDownload. prepareDownload picks a free download, a server purchase check or a login
 * prompt. A finished download is unzipped and re-enters processDownload, so the package is found
 * on that pass.
 */
package com.solbemex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solbemex.AccountStore;
import com.solbemex.SolretoApp;
import com.solbemex.SolretoStore;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.dialog.SolretoPrompt;
import com.solreto.dialog.SolretoPurchase;
import com.solreto.net.Downloader;
import com.solreto.util.BitmapHelper;
import com.solreto.util.ZipHelper;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class PostActivity extends BaseActivity {
	/**
	 * Read from PublicationStore's temp slot in onCreate, so a post must be placed there before
	 * this screen starts; every ID used below comes from it.
	 */
	private Post currentPost = null;
	/**
	 * Stays null until secondaryDownload finds the magazine. prepareDownload, verifyAndDownload,
	 * downloadData and onActivityResult all dereference it, so they rely on that lookup having
	 * run.
	 */
	private Magazine currentMagazine;
	private int pubId;
	/**
	 * A single scratch path for the package download; it is deleted only after a successful unzip.
	 */
	final String tempFile = SolretoStore.getTempFile();
	private Thread mDownloadThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		currentPost = PublicationStore.getTempPost();
		// Cached because the list-URL formats in the download callbacks use it.
		pubId=currentPost.getPublicationId();
		setMyTitle(getString(R.string.long_app_name));
		refreshDisplay();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		setBackEnable(true);
		setMenuEnable(false);
		return true;
	}

	/**
	 * Tries the sources in a fixed order: the magazine's full image, then its thumb, then the
	 * publication's thumb. With none of them it returns null, and the ImageView is cleared.
	 */
	public Bitmap getBlurImageFromMagazine() {
		byte[] filebytes=null;
		if(MagazineStore.hasImage(currentPost.getMagazineId())){
			filebytes = MagazineStore.getImage(currentPost.getMagazineId());
		}else if (MagazineStore.hasThumb(currentPost.getMagazineId())) {
			filebytes = MagazineStore.getThumb(currentPost.getMagazineId());
		} else if (PublicationStore.hasThumb(currentPost.getPublicationId())) {
			filebytes = PublicationStore.getThumb(currentPost.getPublicationId());
		}
		if (filebytes == null)
			return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(filebytes, 0,
				filebytes.length);
		// The blur with radius 5 is applied only above Gingerbread; older devices get the plain
		// decoded bitmap.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
			bitmap = BitmapHelper.fastblur(bitmap, 5);
		return bitmap;
	}

	private void refreshDisplay() {
		Bitmap bitmap = getBlurImageFromMagazine();
		ImageView mImage = (ImageView) findViewById(R.id.mainimageView);
		mImage.setImageBitmap(bitmap);
		TextView text = (TextView) findViewById(R.id.titletextView1);
		text.setText(currentPost.getTitle());
		text = (TextView) findViewById(R.id.subtitletextView2);
		text.setText(currentPost.getPublished_at() + " - " + currentPost.getShort_text());
		text = (TextView) findViewById(R.id.descrtextView3);
		text.setText(currentPost.getText());
		// A page without a number still gets the click listener, as secondaryDownload allows for
		// it; a publication without a name leaves the author text unset.
		try {
			Button button = (Button) findViewById(R.id.readmorebutton);
			button.setText(String.format(getString(R.string.text_continuereading), 
					currentPost.getPage().optString("number")));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("Download", null, "DownloadFromNews", null);
					processDownload();
				}
			});
		    text = (TextView) findViewById(R.id.authortextView1);
			text.setText(String.format(getString(R.string.text_issueof), 
					currentPost.getPublication().getString("name")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected boolean hasPackage() {
		return SolretoStore.existDir(MagazineStore.getPath(currentPost
				.getMagazineId()));
	}

	/**
	 * Entry point of the download chain, reached from the button, after an unzip and from
	 * onActivityResult.
	 */
	protected void processDownload() {
		Publication pub = PublicationStore.get(currentPost.getPublicationId());
		List<Magazine> mgzs = pub.getMagazines();
		if(mgzs!=null){
			boolean change=false;
			Iterator<Magazine> i = mgzs.iterator();
			while(i.hasNext()){
				Magazine mgz = i.next();
				// Drops magazines flagged for removal that have no downloaded package.
				// Iterator.remove avoids modifying the list behind the loop, and the store is
				// saved only when something was dropped.
				if(mgz.isRemove() && !MagazineStore.hasPackage(mgz.getId())){
					i.remove();
					change=true;
				}
			}
			if (change) {
				PublicationStore.saveAll();
			}
		}
		// When the publication asks for a magazine update, the list is fetched first.
		// secondaryDownload runs only if the reply parses and MagazineStore.update returns true;
		// otherwise the chain stops silently.
		if (pub.isUpdateMgz()) {
			String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubId);
			Downloader.getInstance().get(url, new SolretoListener(this) {

				@Override
				public void onSuccess(byte[] data) {
					List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
					if (mgzs != null && MagazineStore.update(pubId, mgzs)) {
						secondaryDownload();
					}
				}
			});
		} else {
			secondaryDownload();
		}
	}

	protected void secondaryDownload() {
		// hasPackage checks whether the magazine's folder exists, so an unzipped package skips
		// straight to opening it.
		if (!hasPackage()) {
			final int mgzid = currentPost.getMagazineId();
			Publication pub = PublicationStore.get(currentPost.getPublicationId());
			List<Magazine> mgzs = pub.getMagazines();
			// A publication without a list yet, as processDownload allows, has its list fetched
			// below.
			if(mgzs!=null){
				for(Magazine mg:mgzs){
					if(mg.getId()==mgzid){
						currentMagazine=mg;
						break;
					}
				}
			}
			// If the magazine is not in the local list, the list is fetched again.
			// secondaryDownload is retried only when the fetched list contains this id, so a list
			// without it ends the chain instead of fetching again.
			if (currentMagazine == null) {
				String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubId);
				Downloader.getInstance().get(url,
						new SolretoListener(this) {

							@Override
							public void onSuccess(byte[] data) {
								List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
								if (mgzs != null && MagazineStore.update(pubId, mgzs)) {
									boolean doit = false;
									for(Magazine mg:mgzs){
										if(mg.getId()==mgzid){
											doit=true;
											break;
										}
									}
									if(doit)
										secondaryDownload();
								}
							}
						});
			} else {
				prepareDownload();
			}
		} else {
			// The intent carries the magazine id, title and publication id. The page number is
			// added only when the page has an integer number; a JSONException just leaves it out.
			currentMagazine = MagazineStore.get(currentPost.getPublicationId(),
					currentPost.getMagazineId());
			final Intent intent = new Intent(this, GalleryActivity.class);
			intent.putExtra(KEY_ID, currentMagazine.getId());
			intent.putExtra(KEY_TITLE, currentMagazine.getName());
			intent.putExtra(KEY_SUB_ID, currentPost.getPublicationId());
			try {
				intent.putExtra("PAGE_NR", currentPost.getPage().getInt("number"));
			} catch (JSONException e) {
			}
			// Without details, the gallery opens only after the detail reply parses, has been
			// merged into the stored magazine and has been saved; a bad reply leaves the screen as
			// it is.
			if(!currentMagazine.hasDetail()){
				String url = String.format(SolretoApp.getUrl(R.string.url_magazine_detail), currentMagazine.getId());
				Downloader.getInstance().get(url,
					new SolretoListener(this) {

						@Override
						public void onSuccess(byte[] data) {
							Magazine mgz = ContentFactory.getMagazine(new String(data));
							if (mgz != null) {
								currentMagazine.updateBy(mgz);
								currentMagazine.setHasDetail(true);
								PublicationStore.saveAll();
								startActivity(intent);
							}
						}
					});
			}else{
				startActivity(intent);
			}
		}
	}

	private void prepareDownload() {
		// Free magazines download directly; paid ones need a login and then a server check.
		if (currentMagazine.isFree()) {
			downloadData();
		} else if (AccountStore.isLoggedIn()) {
			verifyAndDownload();
		} else {
			// Download callbacks lead here too, so the prompt is built and shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					SolretoPrompt dialog = new SolretoPrompt(PostActivity.this);
					dialog.setOnDismiss(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dlg) {
							// Closing the prompt without logging in does nothing, so the user must
							// press the button again.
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

	/**
	 * Shows the purchase dialog built from the server's verify reply.
	 */
	protected void alertPurchase(PurchaseInfo info) {
		SolretoPurchase dialog = new SolretoPurchase(this, info);
		dialog.show();
	}

	private void verifyAndDownload() {
		final int id = currentMagazine.getId();
		String url = String.format(SolretoApp.getUrl(R.string.url_magazine_verify), 
				id);
		Downloader.getInstance().get(url,
				new SolretoListener(this) {

					@Override
					public void onSuccess(byte[] data) {
						final PurchaseInfo info = ContentFactory.getPurchaseInfo(new String(data));
						// A reply that does not parse stops the chain. A refused one shows the
						// purchase dialog, which must be built on the UI thread.
						if (info != null) {
							if (info.isAllowed()) {
								downloadData();
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										alertPurchase(info);
									}
								});
							}
						}
					}
				});
	}

	private void downloadData() {
		String url = String.format(
				SolretoApp.getUrl(R.string.url_magazine_package), 
				currentPost.getMagazineId());
		// The listener also receives the magazine and publication names.
		mDownloadThread=Downloader.getInstance().getToFile(
						url,
						tempFile,
						new SolretoListener(this, false, currentMagazine.getName(), 
								PublicationStore.get(currentPost.getPublicationId()).getName()) {

							@Override
							public void onSuccess(byte[] data) {
								// The home folder is created before unzipping into the magazine's
								// path. If the unzip fails, the temp file stays and
								// processDownload is not called.
								SolretoStore
										.ensureDir(MagazineStore.getHomeFolder());
								if (ZipHelper.unzip(
										tempFile, MagazineStore
												.getPath(currentPost
														.getMagazineId()))) {
									SolretoStore.deleteFile(tempFile);
									processDownload();
								}
							}
						});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1 && resultCode==Activity.RESULT_OK){
			// Example: newVersion 3 and contentVersion 2 set contentVersion to 3, reset confirm to
			// 0 and save before the chain restarts. With equal versions only processDownload runs.
			if(currentMagazine.getNewVersion()>currentMagazine.getContentVersion()){
				currentMagazine.setContentVersion(currentMagazine.getNewVersion());
				currentMagazine.setConfirm(0);
				PublicationStore.saveAll();
			}
			processDownload();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns RESULT_OK and closes the screen; every item reports itself as handled.
		if(item.getItemId()==android.R.id.home){
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK,returnIntent);
			finish();
		}
		return true;
	}
}
