/*
 * Runs a news screen that shows a horizontal strip of teasers and one or two vertical lists of
 * posts, filled from downloads started in onActivityCreated or loadData. Each download callback
 * parses its data through ContentFactory and posts the view updates to the UI thread. The first
 * post's image is fetched in the background and kept, blurred on newer platforms, as the screen's
 * background. Tapping a teaser runs a chain: processDownload tidies and refreshes the magazine
 * list, secondaryDownload opens the gallery for a stored package or finds the magazine and calls
 * prepareDownload, which checks free, login and purchase state before downloadData fetches and
 * unzips the package and calls processDownload again. The static attachedActivity set in onAttach
 * is used by every callback and by drawableFromUrl.
 */
package com.solbemex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solbemex.AccountStore;
import com.solbemex.SolretoApp;
import com.solbemex.SolretoStore;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.devsmart.android.ui.HorizontalListView;
import com.solreto.adapter.PostsLazyAdapter;
import com.solreto.adapter.TeaserLazyAdapter;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.content.Teaser;
import com.solreto.dialog.SolretoPrompt;
import com.solreto.dialog.SolretoPurchase;
import com.solreto.net.Downloader;
import com.solreto.util.BitmapHelper;
import com.solreto.util.ZipHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NewsActivity extends SherlockFragment {

	/**
	 * Static, so it is shared by all instances and the last fragment attached sets it; the
	 * callbacks and the static drawableFromUrl read it.
	 */
	private static Activity attachedActivity = null;
	/**
	 * Intent extra keys; secondaryDownload puts the magazine id under KEY_ID, its name under
	 * KEY_TITLE and the publication id under KEY_SUB_ID.
	 */
	public static String KEY_ID = "ID";
	public static String KEY_SUB_ID = "SUB_ID";
	public static String KEY_TITLE = "TITLE";
	public static String KEY_CONTENT = "CONTENT";
	/**
	 * Magazine being opened or downloaded; secondaryDownload sets it and prepareDownload,
	 * verifyAndDownload and downloadData read it.
	 */
	private Magazine currentMagazine;
	/**
	 * Holds the Thread returned by Downloader.getToFile for the package download.
	 */
	private Thread mDownloadThread;
	/**
	 * Set from PublicationStore.getUpdateTime after each successful teaser or post load.
	 */
	private Date mLastUpdate;

	/**
	 * Replaced as a whole inside the download callbacks, then read on the UI thread by updateNews
	 * and the click handlers.
	 */
	private List<Post> posts = new ArrayList<Post>();
	private List<Teaser> teasers = new ArrayList<Teaser>();

	private PostsLazyAdapter sAdapter = null;
	private PostsLazyAdapter sAdapter2 = null;
	private TeaserLazyAdapter teaserAdapter = null;
	private View mainview = null;
	/**
	 * The second list may be absent from the layout; when it is null the posts go into one list
	 * instead of two.
	 */
	ListView mylistView = null;
	ListView mylistView2 = null;
	/**
	 * Publication id whose magazine list processDownload, secondaryDownload and downloadData use.
	 */
	int pubID = 128;
	private ViewPager pager = null;
	HorizontalListView hlistview = null;
	/**
	 * Halves of posts for the two-list layout; the click handlers index into these, not into
	 * posts.
	 */
	List<Post> part1 = new ArrayList<Post>();
	List<Post> part2 = new ArrayList<Post>();
	// background image, loaded once
	private Bitmap background = null;
	/**
	 * Becomes true once a background has been shown, after which ImageLoadTask reuses background
	 * instead of downloading.
	 */
	private boolean hasbackground = false;
	/**
	 * Target file of the package download; deleted only after it unzips without error.
	 */
	final String tempFile = SolretoStore.getTempFile();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so onActivityCreated and ImageLoadTask can look up child views later.
		mainview = inflater.inflate(R.layout.news, container, false);
		EasyTracker.getTracker().sendView("News");
		return mainview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedActivity = activity;
		// The cast requires the host activity to be a MainActivity.
		pager = ((MainActivity) attachedActivity).getViewPager();
		initImageLoader(attachedActivity);
	}

	// Lazyloader
	public static void initImageLoader(Context context) {
		int memoryCacheSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// An eighth of the per-app memory class in MiB, with integer division first: memClass
			// 64 gives 8 MiB, memClass 15 gives only 1 MiB.
			memoryCacheSize = (memClass / 8) * 1024 * 1024;
		} else {
			memoryCacheSize = 2 * 1024 * 1024;
		}

		// Lower thread priority keeps decoding behind UI work; LIFO order serves the most recently
		// requested images first; one size per image in memory; disc files named by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(memoryCacheSize).denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up here because mainview exists only after onCreateView.
		mylistView = (ListView) mainview.findViewById(R.id.newslistView);
		mylistView2 = (ListView) mainview.findViewById(R.id.newslistView2);
		hlistview = (HorizontalListView) mainview.findViewById(R.id.tipslistview);
		// Both downloads run at the same time and may finish in either order.
		loadteaser();
		loadnews();
	}

	private void loadteaser() {
		teaserAdapter = new TeaserLazyAdapter(this.getActivity());
		String url = SolretoApp.getUrl(R.string.url_teaser);
		Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
			@Override
			public void onSuccess(byte[] data) {
				// A null result still replaces the field, so teasers becomes null and the strip is
				// left unchanged.
				teasers = ContentFactory.getTeasers(new String(data));
				if (teasers != null) {
					attachedActivity.runOnUiThread(new Runnable() {
						public void run() {
							NewsActivity.this.updateTeaser();
							mLastUpdate = PublicationStore.getUpdateTime();
						}
					});
				}
			}
		});
	}

	private void loadnews() {
		// Fresh adapters on every load; the second one only when the second list exists.
		sAdapter = new PostsLazyAdapter(this.getActivity());
		if (mylistView2 != null)
			sAdapter2 = new PostsLazyAdapter(this.getActivity());
		String url = SolretoApp.getUrl(R.string.url_posts);
		Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
			@Override
			public void onSuccess(byte[] data) {
				posts = ContentFactory.getPosts(new String(data));
				if (posts != null) {
					attachedActivity.runOnUiThread(new Runnable() {
						public void run() {
							NewsActivity.this.updateNews();
							mLastUpdate = PublicationStore.getUpdateTime();
						}
					});
				}
			}
		});

	}

	private void updateTeaser() {
		teaserAdapter.setItems(teasers);
		hlistview.setAdapter(teaserAdapter);
		hlistview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The pager is read again if onAttach got null.
				if (pager == null) {
					pager = ((MainActivity) attachedActivity).getViewPager();
				}
				// While the finger moves, the pager is told not to take the gesture, so a sideways
				// swipe scrolls the strip instead of changing pages; up or cancel gives the
				// gesture back.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					pager.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					pager.requestDisallowInterceptTouchEvent(false);
					break;
				}
				return true;
			}
		});
		hlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EasyTracker.getTracker().sendEvent("Download", null, "DownloadFromTipp", null);
				// position indexes teasers, the same list handed to the adapter.
				Teaser teaser = teasers.get(position);
				processDownload(teaser.getMagazineId());
			}
		});
		for (int i = 0; i < teasers.size(); ++i) {
			Teaser teaser = teasers.get(i);
			// A local that shadows the field; a value of zero or less means no publication is
			// known for this magazine, so its detail is fetched to learn the publication id and
			// that publication's list is then stored. For a teaser with magazine 42 whose detail
			// gives publication 7, MagazineStore.update(7, list) runs.
			final int pubID = PublicationStore.getPubID(teaser.getMagazineId());
			if (pubID <= 0) {
				String url = String.format(SolretoApp.getUrl(R.string.url_magazine_detail), teaser.getMagazineId());
				Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
					@Override
					public void onSuccess(byte[] data) {
						Magazine mgz = ContentFactory.getMagazine(new String(data));
						if (mgz != null) {
							final int pubsID = mgz.getPubId();
							String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubsID);
							Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
								@Override
								public void onSuccess(byte[] data) {
									List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
									if (mgzs != null) {
										MagazineStore.update(pubsID, mgzs);
									}
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Needs onAttach to have run first, since attachedActivity supplies the base URL. The url argument is
	 * appended to it.
	 */
	public static Bitmap drawableFromUrl(String url) throws IOException {
		// The base URL and the argument are joined by plain concatenation; a connection failure
		// throws IOException, and decodeStream gives null for data it cannot decode.
		HttpURLConnection connection = (HttpURLConnection) new URL(attachedActivity.getString(R.string.url_base) + url)
				.openConnection();
		connection.connect();
		InputStream input = connection.getInputStream();

		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			// The stream and the connection are let go once the image is read.
			input.close();
			connection.disconnect();
		}
	}

	private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
		// param[0] is the image url; a second param marks the background load
		boolean loadmain = false;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Bitmap doInBackground(String... param) {
			Bitmap bitmap = null;
			// Any second argument marks a background load; its value is not read.
			if (param.length > 1)
				loadmain = true;
			try {
				// A background already shown is reused without a network request.
				if (loadmain && hasbackground)
					bitmap = background;
				else
				    bitmap = drawableFromUrl(param[0]);
                return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
            return null;
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(Bitmap ret) {
			// Only background loads touch the view; on API levels above GINGERBREAD the image is
			// blurred with radius 5.
			if (ret != null && loadmain) {
				// Skips the blur when ret is the stored background, so it is not blurred a second
				// time.
				if (!hasbackground) {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
						background = BitmapHelper.fastblur(ret, 5);
					} else {
						background = ret;
					}
				}
				ImageView mainImageView = (ImageView) mainview.findViewById(R.id.mainimageView);
				mainImageView.setImageBitmap(background);
				hasbackground = true;
			}
		}
	}

	private void updateNews() {
		// Cleared first so a reload does not add to the earlier halves.
		part1.clear();
		part2.clear();
		if (mylistView2 != null) {
			for (int i = 0; i < posts.size(); ++i) {
				// The first floor(n/2) posts go left: with 5 posts, indices 0 and 1 go to part1
				// and 2, 3 and 4 go to part2.
				if (i < posts.size() / 2)
					part1.add(posts.get(i));
				else
					part2.add(posts.get(i));
			}
			sAdapter.setItems(part1);
			sAdapter2.setItems(part2);
			mylistView.setAdapter(sAdapter);
			mylistView2.setAdapter(sAdapter2);
			// Arguments false and true pause image loading only during a fling, not during a slow
			// scroll.
			mylistView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
			mylistView2.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
			mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped post goes to PostActivity through PublicationStore, not through
					// intent extras.
					PublicationStore.storeTempPost(part1.get(position));
					Intent i = new Intent(attachedActivity, PostActivity.class);
					startActivity(i);
				}
			});
			mylistView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PublicationStore.storeTempPost(part2.get(position));
					Intent i = new Intent(attachedActivity, PostActivity.class);
					startActivity(i);
				}
			});
			mylistView.setSelection(0);
			mylistView2.setSelection(0);
		} else {
			sAdapter.setItems(posts);
			mylistView.setAdapter(sAdapter);
			mylistView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
			mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PublicationStore.storeTempPost(posts.get(position));
					Intent i = new Intent(attachedActivity, PostActivity.class);
					startActivity(i);
				}
			});
			mylistView.setSelection(0);
		}
		// The first post's image becomes the blurred background; the second argument only sets
		// loadmain.
		if (posts.size() > 0)
			 new ImageLoadTask().execute(posts.get(0).getImage_url(), "backgroundimage");
    }

	/**
	 * Reloads both parts, recreating the adapters and starting both downloads again.
	 */
	public void loadData() {
		loadteaser();
		loadnews();
	}

	/**
	 * Entry point for teaser taps, and called again by downloadData once a package is unpacked; it
	 * assumes PublicationStore has a publication for pubID.
	 */
	protected void processDownload(final int magid) {
		// drop magazines flagged for removal that have no local package
		Publication pub = PublicationStore.get(pubID);
		List<Magazine> mgzs = pub.getMagazines();
		if (mgzs != null) {
			boolean change = false;
			// Removed through the iterator so the list can change while it is walked; the store is
			// saved only if something was removed.
			Iterator<Magazine> i = mgzs.iterator();
			while (i.hasNext()) {
				Magazine mgz = i.next();
				if (mgz.isRemove() && !MagazineStore.hasPackage(mgz.getId())) {
					i.remove();
					change = true;
				}
			}
			if (change) {
				PublicationStore.saveAll();
			}
		}
		// When the publication asks for a magazine refresh, secondaryDownload runs only after
		// MagazineStore.update returns true.
		if (pub.isUpdateMgz()) {
			String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubID);
			Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
				@Override
				public void onSuccess(byte[] data) {
					List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
					if (mgzs != null && MagazineStore.update(pubID, mgzs)) {
						secondaryDownload(magid);
					}
				}
			});
		} else {
			secondaryDownload(magid);
		}
	}

	/**
	 * A package counts as present when its directory at MagazineStore.getPath exists.
	 */
	protected boolean hasPackage(int magid) {
		return SolretoStore.existDir(MagazineStore.getPath(magid));
	}

	/**
	 * Opens the gallery when the package is stored; otherwise it finds the magazine in the
	 * publication's list and starts the download steps.
	 */
	protected void secondaryDownload(final int mgzid) {
		if (!hasPackage(mgzid)) {
			Publication pub = PublicationStore.get(pubID);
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
			// When the magazine is not listed, the list is fetched and stored, and this method
			// runs again only if the new list holds the id, so a missing id ends the chain instead
			// of fetching again.
			if (currentMagazine == null) {
				String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubID);
				Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
					@Override
					public void onSuccess(byte[] data) {
						List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
						if (mgzs != null && MagazineStore.update(pubID, mgzs)) {
							boolean doit = false;
							for (Magazine mg : mgzs) {
								if (mg.getId() == mgzid) {
									doit = true;
									break;
								}
							}
							if (doit)
								secondaryDownload(mgzid);
						}
					}
				});
			} else {
				prepareDownload();
			}
			return;
		} else {
			// Package present: the gallery opens at once, or after the magazine's detail is
			// fetched, merged and saved, so later opens skip that request.
			currentMagazine = MagazineStore.get(pubID, mgzid);
			final Intent intent = new Intent(attachedActivity, GalleryActivity.class);
			intent.putExtra(NewsActivity.KEY_ID, currentMagazine.getId());
			intent.putExtra(NewsActivity.KEY_TITLE, currentMagazine.getName());
			intent.putExtra(NewsActivity.KEY_SUB_ID, pubID);
			if (!currentMagazine.hasDetail()) {
				String url = String.format(SolretoApp.getUrl(R.string.url_magazine_detail), currentMagazine.getId());
				Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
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
			} else {
				startActivity(intent);
			}
		}
	}

	private void prepareDownload() {
		// Free magazines download at once; paid ones need a login and a passed verify check.
		if (currentMagazine.isFree()) {
			downloadData(currentMagazine.getId());
			return;
		}

		if (AccountStore.isLoggedIn()) {
			verifyAndDownload();
		} else {
			// Download callbacks lead here too, so the prompt is built and shown on the UI thread.
			attachedActivity.runOnUiThread(new Runnable() {
				public void run() {
					final SolretoPrompt dialog = new SolretoPrompt(attachedActivity);
					// After the prompt closes, verification runs only if a login now exists;
					// otherwise nothing more happens.
					dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dlg) {
							if (AccountStore.isLoggedIn())
								verifyAndDownload();
						}
					});
					dialog.show();
				}
			});
		}
	}

	// for paid magazines

	protected void alertPurchase(final PurchaseInfo info) {
		// Shows the purchase dialog for the given info; verifyAndDownload calls it on the UI
		// thread.
		SolretoPurchase dialog = new SolretoPurchase(attachedActivity, info);
		dialog.show();
	}

	private void verifyAndDownload() {
		// The id is read before the request, so the download uses this magazine even if
		// currentMagazine changes meanwhile.
		final int id = currentMagazine.getId();
		String url = String.format(SolretoApp.getUrl(R.string.url_magazine_verify), id);
		Downloader.getInstance().get(url, new SolretoListener(attachedActivity) {
			@Override
			public void onSuccess(byte[] data) {
				final PurchaseInfo info = ContentFactory.getPurchaseInfo(new String(data));
				if (info != null) {
					// Allowed leads to the download, not allowed to the purchase dialog; a null
					// info does nothing.
					if (info.isAllowed()) {
						downloadData(id);
					} else {
						attachedActivity.runOnUiThread(new Runnable() {
							public void run() {
								alertPurchase(info);
							}
						});
					}
				}
			}
		});
	}

	private void downloadData(final int magid) {
		// The package is written to tempFile; after it unzips into the magazine's path, the temp
		// file is deleted and processDownload runs again, now finding the package and opening the
		// gallery. If the unzip fails, the temp file stays and no gallery opens.
		String url = String.format(SolretoApp.getUrl(R.string.url_magazine_package), magid);
		mDownloadThread = Downloader.getInstance().getToFile(url, tempFile, new SolretoListener(attachedActivity, false, currentMagazine.getName(),
				PublicationStore.get(pubID).getName()) {
			@Override
			public void onSuccess(byte[] data) {
				SolretoStore.ensureDir(MagazineStore.getHomeFolder());
				if (ZipHelper.unzip(tempFile, MagazineStore.getPath(magid))) {
					SolretoStore.deleteFile(tempFile);
					processDownload(magid);
				}
			}
		});
	}
}
