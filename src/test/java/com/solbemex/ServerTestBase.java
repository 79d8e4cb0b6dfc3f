/*
 * Base for tests that need the publisher server. Before each test it starts a PublisherServer on
 * the port taken from url_base, so the app's own URLs reach it unchanged. After each test it first
 * waits for the app's threads, then resets the user and the Downloader, and only then stops the
 * server. The static waitFor helpers poll a condition while idling Robolectric's main looper. This
 * is how callbacks that download threads post to the main thread get to run.
 */
package com.solbemex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;

import com.solbemex.stub.PublisherServer;
import com.solreto.net.Downloader;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the stand-in publisher server on the port url_base names for each test.
 */
public abstract class ServerTestBase {

	protected PublisherServer server;

	@Before
	public void startServer() {
		// The port is read from the app's url_base string, so changing that resource moves the
		// server with it.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_base)).getPort();
		server = new PublisherServer(new File(PublisherServer.DEFAULT_DATA), port);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		// the app's download threads end before the server goes, so none reaches into the next test
		waitForLoads();
		// The user and Downloader state are cleared only after the loads end. A thread still
		// running could otherwise put state back for the next test.
		AccountStore.setUser(null);
		Downloader.getInstance().reset();
		server.stop();
	}

	/**
	 * Waits until the Magazines tab holds the main publication's three issues and their covers, so
	 * that a test may stop the server without a cover download still running.
	 */
	public static void waitForCatalogueAndCovers() throws Exception {
		// Both the stored catalogue and publication 128 must be there before their issue count is
		// read, since either can still be null while loading.
		waitFor("catalogue", () -> PublicationStore.getAll() != null && PublicationStore.get(128) != null
				&& PublicationStore.get(128).getMagazines().size() == 3);
		waitFor("covers", () -> MagazineStore.hasImage(1001) && MagazineStore.hasImage(1002) && MagazineStore.hasImage(1003));
	}

	/** Waits until none of the app's threads runs any more, and runs what they left for the main looper. */
	public static void waitForLoads() throws Exception {
		// A thread counts as the app's when any frame on its stack belongs to a class whose name
		// starts with com.sol, which covers com.solbemex and com.solreto. The calling thread is
		// skipped because it is running this test code itself.
		waitFor("background loads", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
				&& Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.sol"))));
	}

	/** The showing dialog with the given title, once it is there. */
	public static AlertDialog shownDialog(int title) throws Exception {
		final String name = RuntimeEnvironment.getApplication().getString(title);
		// The one-element array lets the lambda hand the dialog back, as a lambda may only capture
		// effectively final locals.
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(name, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && name.equals(String.valueOf(shadowOf(d).getTitle()))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Runs the main looper while the downloads go on in their threads, until done holds. */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Gives up after 20 seconds; fail throws an AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Each round runs what is queued on the main looper, then sleeps 20 ms so the
			// background threads can move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle after the condition holds runs whatever the last thread posted, so the
		// caller sees the finished UI state.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
