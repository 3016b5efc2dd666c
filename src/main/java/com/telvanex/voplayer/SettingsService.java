/*
 * Downloads and caches scrubbing thumbnails for a VOPlayer, either from a DASH sprite-sheet URL
 * template or from a WebVTT thumbnail track. configure picks the source type; for WebVTT it starts
 * a thread that downloads and parses the cues. startFetching then builds the list of pending image
 * URLs and hands it to ThumbnailFetchThread. It runs from a StartThread (on autostart or when
 * buffering reaches 100%) or from the VTT thread. ThumbnailFetchThread runs ThumbnailFetchTask
 * batches on a fixed pool sized by a bandwidth-chosen ThreadProfile, and each task cuts its image
 * into tiles stored in bitmapCache by media time in ms, which getBitmap reads. A shared
 * ScrubbingState, guarded partly by the object monitor and partly by lock with its playlistReady
 * and stateChanged conditions, orders the threads; setState posts player events, and reset or
 * release tear everything down.
 */
package com.telvanex.voplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class SettingsService implements VOPlayer.OnBufferingUpdateListener {
	/**
	 * A Runnable that can be flagged to stop; reset and cancelPendingTasks call cancel together
	 * with cancelling its Future.
	 */
	protected abstract interface CancellableTask extends Runnable{
		public abstract void cancel();
	}
	
	/**
	 * One parsed WebVTT cue: start in ms, duration as end minus start, the absolute image URL, and
	 * the #xywh region.
	 */
	private class ThumbnailCue {
		private int startMs;
		private int durationMs;
		private String url;
		private Rect rect;
	}
	
	/**
	 * Probes the source URL; a failure marks scrubbing NOT_AVAILABLE, and either way the finally
	 * block releases fetch tasks blocked on stateChanged.
	 */
	private class ConnectionCheckThread extends Thread {
		private final String address;
	
		ConnectionCheckThread(String address) {
			instanceCount++;
			this.address = address;
		}
		
		@Override
		public void run() {
			try {
				URL url = new URL(address);
				checkConnection = (HttpURLConnection) url.openConnection();
				// Redirects are not followed, so a redirect answer counts as a reachable source.
				checkConnection.setInstanceFollowRedirects(false);
				checkConnection.getResponseCode();
				checkConnection.getHeaderField("Location");
				
			} catch (Exception e) {
				setState(ScrubbingState.NOT_AVAILABLE);
				
			} finally {
				if (ScrubbingType.UNDEFINED == type) {
					
				} else {
					
				}
				
				// stateChanged belongs to lock, so it must be held to signal; signalling without
				// it would throw IllegalMonitorStateException.
				lock.lock();
				try {
					// A failed check, a reset or a completion keeps its state.
					if (state == ScrubbingState.STARTING) {
						state = ScrubbingState.CHECKED;
					}
					// stateChanged is null after reset, which has already woken the waiters.
					if (null != stateChanged) {
						stateChanged.signalAll();
					}
				} finally {
					lock.unlock();
				}
			}
		}
	}
	
	/**
	 * The three connections are captured when the thread is created, so it disconnects exactly
	 * those even if tasks later store new ones, and any blocking disconnect stays off the caller's
	 * thread.
	 */
	private class ConnectionCloseThread extends Thread {
		private HttpURLConnection checkConn = checkConnection;
		private HttpURLConnection vttConn = vttConnection;
		private HttpURLConnection imageConn = imageConnection;
	
		ConnectionCloseThread() {
		}
		
		@Override
		public void run() {
			disconnectQuietly(checkConn);
			disconnectQuietly(vttConn);
			disconnectQuietly(imageConn);
		}
	}

	/**
	 * Downloads the .vtt file, parses it into thumbnailCues and, with autoStart, starts fetching
	 * on this same thread.
	 */
	private class VttDownloadThread extends Thread {
		private final String address;
	
		VttDownloadThread(String address) {
			instanceCount++;
			this.address = address;
		}
		
		@Override
		public void run() {
			InputStream stream = null;
			try {
				try {
					URL url = new URL(address);
					vttConnection = (HttpURLConnection) url.openConnection();
					stream = new BufferedInputStream(vttConnection.getInputStream(), 8192);
					
				} catch (Exception e) {
					setState(ScrubbingState.NOT_AVAILABLE);
					return;
				}
				// parseVtt throws IllegalStateException once the state has left CONFIGURED (for
				// example after reset); that case is caught below and ends the thread quietly.
				parseVtt(stream);
				stream.close();
				stream = null;
				if (autoStart == true) {
					startFetching();
				}
				
			} catch (IOException e) {
				setState(ScrubbingState.NOT_AVAILABLE);
				
			} catch (IllegalStateException e) {
				
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception f) {
						/* Ignore exception */
					}
				}
				
				// The signal is sent whatever the outcome, so a startFetching call waiting for
				// cues is woken.
				lock.lock();
				try {
					if (playlistReady != null) {
						playlistReady.signal();
					}
					
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Downloads one image (a DASH sprite sheet or a WebVTT image), cuts it into tiles for
	 * bitmapCache and updates the pending and loaded lists and the state.
	 */
	private class ThumbnailFetchTask implements CancellableTask {
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		private final VOPlayer.ScrubbingSpriteInfo spriteInfo;
		/**
		 * Kept as the exact pair stored in pendingUrls, so remove(entry) matches it by equals.
		 */
		private final Pair<String, Integer> entry;
		private String url;
		private final int index;
		private InputStream stream = null;
		
		ThumbnailFetchTask(Pair<String, Integer> entry, VOPlayer.ScrubbingSpriteInfo spriteInfo) {
			super();
			instanceCount++;
			this.entry = entry;
			url = entry.first;
			// For DASH this is the segment number substituted for $Number$; WebVTT entries carry
			// 0.
			index = entry.second;
			this.spriteInfo = spriteInfo;
		}
		
		public void cancel() {
			cancelled.set(true);
		}
		
		public void run() {
			lock.lock();
			try {
				// Waits until the connection check leaves STARTING; reset also signals before
				// nulling the condition.
				while (state == ScrubbingState.STARTING) {
					stateChanged.await();
				}
			
			} catch (InterruptedException e) {
				/* Interrupted, go on with the current state */
			} finally {
				lock.unlock();
			}
			
			// Only proceeds once the check passed (CHECKED) or images already arrived (AVAILABLE,
			// COMPLETE).
			synchronized(SettingsService.this) {
				if (state != ScrubbingState.CHECKED &&
					state != ScrubbingState.AVAILABLE &&
					state != ScrubbingState.COMPLETE) {
					return;
				}
			}
		
			if (urlTemplate != null)
				url = buildUrl(urlTemplate, index);
			
			// Nice value from the profile: 19 for LOW and MEDIUM_LOW, 0 for MEDIUM, -4 for HIGH.
			Process.setThreadPriority(threadProfile.niceValue);

			// The sheet is recycled after tiling unless createBitmap handed back the sheet itself,
			// which happens when one tile covers the whole image.
			Boolean recyle = true;
			Bitmap bm = null;
			Boolean loaded = false;
			
			try {
				HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
				// Stored so ConnectionCloseThread can disconnect the latest image request.
				imageConnection = connection;
				// Any code below 400 is treated as success; 4xx and 5xx go to the failure branch.
				if (connection.getResponseCode() < 400) {
					stream = new BufferedInputStream(connection.getInputStream(), 8192);
					
					if (!cancelled.get() && type == ScrubbingType.DASH) {
						bm = BitmapFactory.decodeStream(stream);
						if (bm != null) {
							float width = (float)bm.getWidth();
							// Tile size is sheet size over the grid; a 1600x900 sheet with 5
							// columns and 5 lines gives 320x180 tiles at x*320, y*180.
							float width_ratio = width / spriteInfo.mSpriteColums;
							float height = (float)bm.getHeight();
							float height_ratio = height / spriteInfo.mSpriteLines;

							int count = 0;
							for (int y = 0; !cancelled.get() && y < spriteInfo.mSpriteLines; y++) {
								for (int x = 0; !cancelled.get() && x < spriteInfo.mSpriteColums; x++) {
									Bitmap tile = Bitmap.createBitmap(bm, (int)(x*width_ratio), (int)(y*height_ratio),(int) width_ratio,(int) height_ratio);
									if (tile == bm) {
										recyle = false;
									}
									
									// Index of this sheet's first tile among all tiles; key = tile
									// index times mInterval. With baseNumber 1, index 3, a 5x5
									// grid and a 400 ms interval, mediaPosition is 50 and the
									// eighth tile (count 7) is stored at 57*400 = 22800.
									int mediaPosition = (index - baseNumber.intValue()) * (spriteInfo.mSpriteColums*spriteInfo.mSpriteLines);
									synchronized (SettingsService.this) {
										if (bitmapCache != null) {
											Integer position = (mediaPosition + count) * spriteInfo.mInterval;
											bitmapCache.put(position, tile);
										}
										count++;
									}
								}
							}
							loaded = true;
						}
						
					} else if (!cancelled.get() && type == ScrubbingType.WEBVTT) {
						bm = BitmapFactory.decodeStream(stream);
						if (bm != null) {
							for (int i=0; !cancelled.get() && i<thumbnailCues.size(); i++) {
								ThumbnailCue cue = thumbnailCues.get(i);
								// Every cue pointing at this image gets its own tile, keyed by the
								// cue start in ms.
								if (url.equals(cue.url)) {
									Bitmap tile = Bitmap.createBitmap(bm, cue.rect.left, cue.rect.top, cue.rect.right, cue.rect.bottom);
									
									synchronized (SettingsService.this) {
										if (bitmapCache != null) {
											bitmapCache.put(cue.startMs, tile);
										}
									}
								}
							}
							loaded = true;
						}
					}
					
				} else {
					// HTTP error: counts a failure and may finish or abort the whole fetch.
					failureCount++;
					
					// In the retry pass a failing entry is dropped from pending and listed as
					// loaded, so it is not tried a third time.
					if (true == retrying) {
						pendingUrls.remove(entry);
						loadedUrls.add(url);
					}
					
					// More than 20 failures stop every task and end scrubbing.
					if (failureCount > 20) {
						cancelPendingTasks();
						setState(ScrubbingState.NOT_AVAILABLE);
						
					} else if (0 == pendingUrls.size()) {
						setState(ScrubbingState.COMPLETE);
						failureCount = 0;
						retrying = false;
					}
					
					if (pendingTasks != null) {
						pendingTasks.remove(index);
					}
					return;
				}
				
			} catch (InterruptedIOException e) {
				/* Download interrupted, the entry stays pending */
				
			} catch (Exception e) {
				/* Download failed, the entry stays pending for the retry pass */
				failureCount++;
				
			} finally {
				// Tiles are separate bitmaps at this point, so the full sheet can be freed.
				if (bm != null && true == recyle) {
					bm.recycle();
				}
				
				if (!cancelled.get() && stream != null) {
					try {
						stream.close();
						stream = null;
						
					} catch (IOException e) {
						/* Ignore IOException */
					}
				}
			}
			
			// Results are only recorded while fetching is still live; after a reset or failure the
			// shared lists may already be gone.
			if (state != ScrubbingState.INIT &&
				state != ScrubbingState.NOT_AVAILABLE &&
				state != ScrubbingState.NETWORK_ERROR) {
				synchronized (SettingsService.this) {
					if (loaded) {
						pendingUrls.remove(entry);
						loadedUrls.add(url);
						// The first successful image moves CHECKED to AVAILABLE; clearing
						// availableNotify afterwards lets that first event post and silences later
						// AVAILABLE events.
						if (state == ScrubbingState.CHECKED) {
							setState(ScrubbingState.AVAILABLE);
							availableNotify = false;
						}
						if (0 == pendingUrls.size()) {
							setState(ScrubbingState.COMPLETE);
							failureCount = 0;
							retrying = false;
						}
					}
					if (pendingTasks != null) {
						pendingTasks.remove(index);
					}
				}
			}
		}
	}

	/**
	 * Runs the fetch tasks in batches, waiting for each batch before the next, then makes one
	 * retry pass over entries still pending.
	 */
	private class ThumbnailFetchThread extends Thread {
		/**
		 * A private copy, since tasks remove entries from pendingUrls while this thread works
		 * through the list.
		 */
		private ArrayList<Pair<String, Integer>> queue;
		private int remaining;
		
		ThumbnailFetchThread(ArrayList<Pair<String, Integer>> resources) {
			instanceCount++;
			remaining = resources.size();
			queue = new ArrayList<Pair<String, Integer>>();
			for (Pair<String, Integer> entry: resources) {
				queue.add(entry);
			}
		}
		
		public void run() {
			int batchSize, offset=0;
			
			try {
				pendingTasks = new Hashtable<Integer, Pair<CancellableTask , Future<?>>>();
				while (remaining > 0 &&
					   (state == ScrubbingState.STARTING ||
						state == ScrubbingState.CHECKED ||
						state == ScrubbingState.AVAILABLE ||
						state == ScrubbingState.COMPLETE)) {

					// Batch size is min(remaining, profile.priority); with 12 entries and priority
					// 5 the batches are 5, 5 and 2, and remaining goes 12, 7, 2, -3, so the loop
					// ends.
					if (remaining >= threadProfile.priority) {
						batchSize = threadProfile.priority;
					} else {
						batchSize = remaining;
					}

					// One pool thread per task in the batch.
					executor = Executors.newFixedThreadPool(batchSize);
					remaining -= threadProfile.priority;

					int count = 0;
					while (count < batchSize && state != ScrubbingState.NETWORK_ERROR) {
						try {
							ThumbnailFetchTask task = new ThumbnailFetchTask(queue.get(offset), spriteInfo);
							synchronized (pendingTasks) {
								pendingTasks.put(offset, new Pair<CancellableTask , Future<?>>(task, executor.submit(task)));
								count++;
								offset++;
							}
							
						} catch (OutOfMemoryError e) {
							setState(ScrubbingState.NOT_AVAILABLE);
							
						} catch (Exception e) {
							// A submission that keeps failing, e.g. after a reset, counts as a failure.
							failureCount++;
							if (failureCount > 20) {
								setState(ScrubbingState.NOT_AVAILABLE);
								break;
							}
						}
					}
					// shutdown lets the submitted tasks finish; the wait has no practical limit
					// and only an interrupt (from reset or cancelPendingTasks) ends it early.
					executor.shutdown();
					try {
						/* Blocks until all of the pending tasks have finished or timeout occurs */
						executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
						
					} catch (InterruptedException e) {
						/* Interrupted, we will stop */
						executor = null;
						return;
					}
					
					/* We retry the pending items which failed if any */
					if (pendingUrls.size() > 0 && failureCount > 0 && false == retrying) {
						/* Proceed with a normal loop to retry */
						if (0 >= remaining) {
							// The retry pass starts only after every first-pass batch was
							// submitted: the queue is refilled from pendingUrls, offsets restart
							// at 0, and retrying makes failures in this pass drop their entries.
							offset = 0;
							queue.clear();
							retrying = true;
							failureCount = 0;
							remaining = pendingUrls.size();
							for (Pair<String, Integer> entry: pendingUrls) {
								queue.add(entry);
							}
						}
					}
				}
				
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs startFetching off the caller's thread, since for WebVTT it can block until the cues are
	 * parsed.
	 */
	private class StartThread extends Thread {
		public void run() {
			try {
				if (state == ScrubbingState.CONFIGURED) {
					startFetching();
				}
				
			} catch (Exception e) {
				// Ignore exceptions
			}
		}
	}

	enum ScrubbingType {
		UNDEFINED,
		WEBVTT,
		SERVER,
		DASH
	};

	/**
	 * Order of progress: INIT, CONFIGURED, STARTING while the source is probed, CHECKED, AVAILABLE
	 * after the first image, COMPLETE; NOT_AVAILABLE and NETWORK_ERROR stop fetching.
	 */
	enum ScrubbingState {
		INIT,
		CONFIGURED,
		STARTING,
		CHECKED,
		AVAILABLE,
		COMPLETE,
		NOT_AVAILABLE,
		NETWORK_ERROR,
	};

	/**
	 * priority is the pool size per fetch batch and niceValue is passed to
	 * Process.setThreadPriority; the pool sizes are read from the outer static fields when the
	 * enum is first initialised, at the first getProfile call.
	 */
	enum ThreadProfile {
		LOW(lowThreadPriority, 19),                  /* Lowest priority */
		MEDIUM_LOW(mediumLowThreadPriority, 19),     /* Lowest priority */
		MEDIUM(mediumThreadPriority, 0),
		HIGH(highThreadPriority, -4);
	
		int priority;
		int niceValue;
	
	
		ThreadProfile(int priority, int niceValue) {
			this.priority = priority;
			this.niceValue = niceValue;
		}
	
		/**
		 * Thresholds are strict upper bounds: with 5M, 7M and 10M, a bitrate of 5,000,000 gives
		 * MEDIUM_LOW, 8,000,000 gives MEDIUM and 12,000,000 gives HIGH.
		 */
		static public ThreadProfile getProfile(int bandwidth) {
			ThreadProfile profile = ThreadProfile.HIGH;
	
			if (bandwidth < lowBandwidthThreshold) {
				profile = ThreadProfile.LOW;
				
			} else if (bandwidth < mediumBandwidthThreshold) {
				profile = ThreadProfile.MEDIUM_LOW;
				
			} else if (bandwidth < highBandwidthThreshold) {
				profile = ThreadProfile.MEDIUM;
			}
			return profile;
		}
	}

	private ScrubbingType type = ScrubbingType.UNDEFINED;
	private ScrubbingState state = ScrubbingState.INIT;
	private final VOPlayer player;
	private VOPlayer.ScrubbingConfiguration configuration;
	private VOPlayer.ScrubbingSpriteInfo spriteInfo;
	private final Lock lock = new ReentrantLock();
	
	private Thread startThread;
	private ExecutorService executor;
	private Thread checkThread;
	private Thread vttThread;
	private Thread thumbnailThread;
	/**
	 * Signalled by the VTT thread when it ends; reset signals it too and then nulls it.
	 */
	private Condition playlistReady;
	/**
	 * Created by configure; signalled when the connection check ends or on reset.
	 */
	private Condition stateChanged;
	
	/* Configuration variables */
	private boolean autoStart;
	private ThreadProfile threadProfile;
	private String sourceUrl;
	private String urlTemplate;
	
	private VOPlayer.ThumbnailContext thumbnailContext;
	/**
	 * Set when a different context object arrives; reaching COMPLETE for DASH then re-runs
	 * initSpriteInfo with the new context.
	 */
	private Boolean contextChanged;
	/**
	 * First segment number seen; DASH tile keys count from it, so it stays fixed once set.
	 */
	private Integer baseNumber = 0;
	

	/**
	 * Cache key of the last bitmap getBitmap returned, read and cleared by consumeLastPosition.
	 */
	private int lastPosition = 0;
	private ArrayList<String> loadedUrls;
	private ArrayList<Pair<String, Integer>> pendingUrls;
	/**
	 * Tiles keyed by media time in ms; for live DASH the keys are on the seekable-range clock.
	 */
	private Hashtable<Integer, Bitmap> bitmapCache;
	/**
	 * Running tasks with their Futures, keyed by submission offset, so they can be cancelled
	 * together.
	 */
	private Hashtable<Integer, Pair<CancellableTask , Future<?>>> pendingTasks;
	private ArrayList<ThumbnailCue> thumbnailCues;
	/**
	 * True when every cue has the same duration, which lets getBitmap compute a key instead of
	 * searching.
	 */
	private boolean validTiming;
	private int failureCount = 0;
	private static int instanceCount;
	
	private static int lowThreadPriority;
	private static int mediumLowThreadPriority;
	private static int mediumThreadPriority;
	private static int highThreadPriority;
	private static int lowBandwidthThreshold;
	private static int mediumBandwidthThreshold;
	private static int highBandwidthThreshold;
	
	HttpURLConnection checkConnection;
	HttpURLConnection vttConnection;
	HttpURLConnection imageConnection;
	/**
	 * These gate whether AVAILABLE and COMPLETE transitions post an event.
	 */
	private boolean availableNotify;
	private boolean completeNotify;
	private boolean retrying;
	
	/**
	 * Registers itself as the buffering listener, so onBufferingUpdate can start fetching later
	 * when autostart is off.
	 */
	SettingsService(VOPlayer vo, VOPlayer.ScrubbingConfiguration config, boolean autostart) {
		player = vo;
		vo.setOnBufferingUpdateListener(this);
		
		configuration = new VOPlayer.ScrubbingConfiguration();
		if (config != null) {
			configuration = config;
			
		} else {
			configuration.liveStartPosition = 0;
			configuration.isRedirectAsPermanent = false;
		}
		autoStart = autostart;
		type = ScrubbingType.UNDEFINED;
		thumbnailContext = null;
		contextChanged = false;
		loadedUrls = new ArrayList<String>();
		pendingUrls = new ArrayList<Pair<String, Integer>>();
		bitmapCache = new Hashtable<Integer, Bitmap>();
		availableNotify = true;
		completeNotify = true;
		retrying = false;
	}

	/**
	 * Substitutes the number into the template; "thumb_$Number$.jpg" with 7 gives "thumb_7.jpg".
	 * Outside DASH, or without sprite info or a template, it marks NOT_AVAILABLE and returns null.
	 */
	private String buildUrl(String urlTemplate, int mediumSequence) {
		String templateUrl = null;		
		if (spriteInfo != null &&
			urlTemplate != null &&
			type == ScrubbingType.DASH) {
			templateUrl = urlTemplate.replace("$Number$", Integer.toString(mediumSequence));
		} else {
			setState(ScrubbingState.NOT_AVAILABLE);
		}
		return templateUrl;
	}

	/**
	 * No-op for an unchanged state; INIT to NOT_AVAILABLE is skipped, so a torn-down instance is
	 * not reported as failed.
	 */
	private void setState(ScrubbingState newState) {
		if (state != newState) {
			if (!(ScrubbingState.INIT==state && ScrubbingState.NOT_AVAILABLE==newState)) {
				state = newState;
				
				/* Scrubbing info event */
				Message msg = player.eventHandler.obtainMessage();
	    		msg.what = 200;
    			msg.arg1 = 17000;
				boolean postEvent = true;

				// Only AVAILABLE, COMPLETE and NOT_AVAILABLE set arg2; the other states still post
				// the message with arg2 as obtained.
				switch(newState) {
				case AVAILABLE:
					msg.arg2 = 17001;
					postEvent = availableNotify;
					break;
					
				case COMPLETE:
					msg.arg2 = 17002;
					if (type == ScrubbingType.DASH &&
						true == contextChanged) {
						// A context that changed during fetching is applied here by reconfiguring
						// from the new sprite info.
						initSpriteInfo(true);
					}
					postEvent = completeNotify;
					break;
					
				case NOT_AVAILABLE:
					msg.arg2 = 17003;
					break;

				case CHECKED:
				case CONFIGURED:
				case INIT:
				case NETWORK_ERROR:
				case STARTING:
					break;
				}
				if (postEvent) {
		            player.eventHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Requires CONFIGURED. The first line must be exactly WEBVTT; a timing line ("HH:MM:SS.mmm -->
	 * HH:MM:SS.mmm") opens a cue, and the next non-empty line gives the image path and #xywh
	 * region. Any malformed line marks NOT_AVAILABLE and stops parsing.
	 */
	private synchronized void parseVtt(InputStream vttStream) throws IOException
	{
		String line;
		BufferedReader br;
		int scale = -1;
		validTiming = true;

		br = new BufferedReader(new InputStreamReader(vttStream));
		try {
			if (state != ScrubbingState.CONFIGURED) {
				throw new IllegalStateException("ScrubbingManager state invalid");
			}

			ThumbnailCue cue = null;
			boolean doHeader = true;
			boolean doCue = false;
			while (null != (line = br.readLine())) {
				if (doHeader && !line.equals("WEBVTT")) {
					setState(ScrubbingState.NOT_AVAILABLE);
					return;
				}
				
				if (doHeader) {
					doHeader = false;
				}
				
				if (line.isEmpty()) {
					continue;
				}
				
				if (line.contains(" --> ")) {
					cue = new ThumbnailCue();
					String[] times = line.split(" --> ");
					if (times.length != 2) {
						setState(ScrubbingState.NOT_AVAILABLE);
						return;
					}
					
					String[] start = times[0].split("\\.");
					String[] startTimes = start[0].split(":");
					if (start.length != 2 || startTimes.length != 3) {
						setState(ScrubbingState.NOT_AVAILABLE);
						return;
					}

					// For "00:01:05.500 --> 00:01:10.500" the start is 60000 + 5000 + 500 = 65500
					// and the length is 70500 - 65500 = 5000.
					int startDuration = Integer.parseInt(startTimes[0])*3600000 //Hours
										+ Integer.parseInt(startTimes[1])*60000	//Minutes
										+ Integer.parseInt(startTimes[2])*1000  //Seconds
										+ Integer.parseInt(start[1]);
					
					String[] end = times[1].split("\\.");
					String[] endTimes = end[0].split(":");
					int length = Integer.parseInt(endTimes[0])*3600000 //Hours
								 + Integer.parseInt(endTimes[1])*60000	//Minutes
								 + Integer.parseInt(endTimes[2])*1000   //Seconds
								 + Integer.parseInt(end[1]) - startDuration;   						   
					// scale holds the first cue's duration; any later cue with a different length
					// clears validTiming.
					if (scale == -1) {
						scale = length;
						
					} else	if (scale != length) {
						/* Cue durations are not uniform */
						validTiming = false;
					}					
					
					cue.startMs = startDuration;
					cue.durationMs = length;
					doCue = true;
					
				} else if (doCue) {
					String[] resource = line.split("#xywh=");
					if (resource.length != 2) {
						setState(ScrubbingState.NOT_AVAILABLE);
						return;
					}
					
					// The image path replaces the last segment of the source URL:
					// ".../a/b/thumbs.vtt" with "sheet1.jpg" gives ".../a/b/sheet1.jpg".
					String[] sourceTokens = sourceUrl.split("/");
					StringBuilder url = new StringBuilder(sourceTokens[0]);
					url.append("/");
					for(int i=1; i<sourceTokens.length-1; i++) {
						url.append(sourceTokens[i]);
						url.append("/");
					}
					url.append(resource[0]);
					cue.url = url.toString();
					
					String[] control = resource[1].split(",");
					if (control.length != 4) {
						setState(ScrubbingState.NOT_AVAILABLE);
						return;
					}
					
					cue.rect = new Rect();
					// The #xywh values go into left, top, right and bottom as x, y, width and
					// height, and the fetch task reads them back the same way.
					cue.rect.set(Integer.parseInt(control[0]),
								 Integer.parseInt(control[1]),
								 Integer.parseInt(control[2]),
								 Integer.parseInt(control[3]));
					
					thumbnailCues.add(cue);
					doCue = false;
				}
			}
			
		} finally {
			try {
				// Closing the reader also closes the stream, so the caller's later close has
				// nothing left to do.
				if (br != null) br.close();
			} catch (Exception e) {
				// Ignore
			}
		}

		return;
	}

	private void disconnectQuietly(HttpURLConnection conn) {
		try {
			if (conn != null) {
				conn.disconnect();
			}
		} catch (Exception e) {
			/* Ignore connection exception */
		}
	}
	
	/**
	 * Must be entered in CONFIGURED; anything else ends scrubbing. For DASH it counts the sprite
	 * sheets; for WebVTT it waits for the cues. It then starts the fetch thread or marks
	 * completion.
	 */
	private synchronized void startFetching() {
		if (state != ScrubbingState.CONFIGURED) {
			setState(ScrubbingState.NOT_AVAILABLE);
			return;
		}
		
		int mediumPosition = 0;
		float duration = 0;
		
		// Set directly, so no event is posted for STARTING.
		state = ScrubbingState.STARTING;
		try {
			// The player throws IllegalStateException when it cannot report a bitrate, and then
			// scrubbing is unavailable.
			threadProfile = ThreadProfile.getProfile(player.getHttpStreamingCurrentBitrate());

		} catch (IllegalStateException e) {
			setState(ScrubbingState.NOT_AVAILABLE);
			return;
		}
		retrying = false;
		
		if (type == ScrubbingType.DASH) {
			checkThread =  new ConnectionCheckThread(buildUrl(sourceUrl, thumbnailContext.startNumber));
			checkThread.start();
			mediumPosition = player.getPrimaryDuration();
			boolean liveEnabled = player.isHttpStreamingEventPlaylistEnabled();
			// A primary duration of 0 is taken as live: the sheet count comes from the seekable
			// range, e.g. 120000 ms over 10 s sheets gives 12.
			if (mediumPosition == 0) {
				int[] seekableRange = player.getHttpStreamingSeekableRange();
				duration = (float)(seekableRange[1]-seekableRange[0])/(thumbnailContext.duration*1000.0F);
				completeNotify = false;
				
				if (bitmapCache != null) {
					lock.lock();
					try {
						Iterator<Map.Entry<Integer, Bitmap>> entries = bitmapCache.entrySet().iterator();
						while (entries.hasNext()) {
							Map.Entry<Integer, Bitmap> entry = entries.next();
							// Tiles keyed before the start of the seekable range can no longer be
							// reached, so they are freed.
							if (entry.getKey() < seekableRange[0]) {
								Bitmap bitmap = bitmapCache.get(entry.getKey());
								if (bitmap != null) {
									bitmap.recycle();
								}
								entries.remove();
							}
						}
					} catch (Exception e) {
						// nothing to do here
					} finally {
						lock.unlock();						
					}
				}
			} else {
				duration = (float)mediumPosition/(thumbnailContext.duration*1000.0F);
				if (liveEnabled) {
					completeNotify = false;
				}
			}
			// Rounds up only when the leftover exceeds one tile's share: with a 5x5 grid, 12.1
			// sheets gives 13 and 12.03 gives 12.
			float remainder = duration - (float)(int)duration;
			int spriteCount = (int)(remainder > 1.f/(spriteInfo.mSpriteColums*spriteInfo.mSpriteLines)?(float) Math.ceil(duration):duration);
			
			if (type == ScrubbingType.DASH) {
				for(int j=0; j<spriteCount; j++) {
					String templateUrl = buildUrl(sourceUrl, thumbnailContext.startNumber+j);
					// Already loaded sheets are skipped, so a restart on a live stream fetches
					// only the new ones.
					if (!loadedUrls.contains(templateUrl)) {
						pendingUrls.add(new Pair <String, Integer>(templateUrl, thumbnailContext.startNumber+j));
					}
				}
			}
			
		} else if (type == ScrubbingType.WEBVTT) {
			lock.lock();
			try {
				// Waits for the VTT thread's signal; reset signals after setting INIT, which
				// breaks the loop.
				while (thumbnailCues.size() == 0) {
					if (playlistReady != null) {
						if (ScrubbingState.INIT == state) {
							break;
						}
						playlistReady.await();
					}
				}

			} catch (InterruptedException e) {
				// Ignore
			} finally {
				lock.unlock();
			}
			
			if (ScrubbingState.INIT == state) {
				return;
			}
			
			/* This thread will block on connection */
			checkThread =  new ConnectionCheckThread(sourceUrl);
			checkThread.start();
			
			/* Skip consecutive duplicate entries */
			String previousUrl = "";
			for (ThumbnailCue cue:thumbnailCues) {
				if (cue.url != null && !cue.url.equals(previousUrl)) {
					pendingUrls.add(new Pair <String, Integer>(cue.url, 0));
					previousUrl = cue.url;
				}
			}
		}
		
		// A reset during the wait ends the start here.
		if (ScrubbingState.INIT == state) {
			return;
		}
		
		if (pendingUrls.size() > 0) {
			thumbnailThread = new ThumbnailFetchThread(pendingUrls);
			thumbnailThread.start();
		} else {
			// Nothing to fetch counts as complete, with no event posted.
			state = ScrubbingState.COMPLETE;
		}
	}

	private void stopStartThread()
	{
		if (startThread != null) {
			startThread.interrupt();
			startThread = null;
		}
	}
	
	/**
	 * INIT is set first so tasks and waiters see the stop; each condition is signalled before
	 * being nulled, so no thread stays blocked on it.
	 */
	private synchronized void reset() {
		state = ScrubbingState.INIT;
		failureCount = 0;
		
		if (vttThread != null) {
			vttThread.interrupt();
			if (playlistReady != null) {
				lock.lock();
				try {
					playlistReady.signal();
					
				} finally {
					lock.unlock();
				}
				playlistReady = null;
			}
			vttThread = null;
		}
		
		if (checkThread != null) {
			checkThread.interrupt();
			if (stateChanged != null) {
				lock.lock();
				try {
					stateChanged.signalAll();
				
				} finally {
					lock.unlock();
				}
				stateChanged = null;
			}
			checkThread = null;
		}
		
		// Each Future is cancelled with interrupt and each task flagged, so tile loops stop
		// between tiles.
		if (pendingTasks != null) {
			for( Integer key : pendingTasks.keySet() ) {
				((Future<?>)pendingTasks.get(key).second).cancel(true);
				pendingTasks.get(key).first.cancel();
			}
			pendingTasks.clear();
			pendingTasks = null;
		}
		
		if (thumbnailThread != null) {
			thumbnailThread.interrupt();
			thumbnailThread = null;
		}
		if (pendingUrls != null) {
			pendingUrls.clear();
			pendingUrls = null;
		}
		if (loadedUrls != null) {
			loadedUrls.clear();
			loadedUrls = null;
		}
		stopStartThread();

		// Every cached tile is recycled; bitmaps handed out earlier by getBitmap were scaled
		// copies.
		if (bitmapCache != null) {
			for( Integer key : bitmapCache.keySet() ) {
				Bitmap bitmap = bitmapCache.get(key);
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			bitmapCache.clear();
			bitmapCache = null;
		}
		
		// The cue list is emptied but kept, so a later parse can refill it.
		if (thumbnailCues != null) {
			thumbnailCues.clear();
		}
	}

	/**
	 * Read-once: a second call returns 0 until getBitmap returns another bitmap.
	 */
	int consumeLastPosition() {
		int pos = lastPosition;
		lastPosition = 0;
		return pos;
	}

	/**
	 * Maps a playback position in ms to a cached tile, scaled for the pixel aspect ratio, or
	 * returns null.
	 */
	Bitmap getBitmap(int position) {
		Bitmap bitmap = null;
		int key = position;
		int mediumSequence = 0;
		
		if (type == ScrubbingType.DASH) {
			if (spriteInfo == null) {
				return null;
			}
			if (player.getPrimaryDuration() == 0) {
				position = position + player.getHttpStreamingSeekableRange()[0];
			}
			// Rounds up to a tile boundary: interval 400 and position 22750 give ceil(56.875) = 57
			// and key 22800.
			mediumSequence = (int)Math.ceil((double)position/(double)spriteInfo.mInterval);
			key = (mediumSequence)*spriteInfo.mInterval;
			
		} else if (validTiming &&
				   type == ScrubbingType.WEBVTT) {
			if (thumbnailCues.size() <= 0) {
				return null;
			}
			// Integer division comes before ceil here, so position 12000 with 5000 ms cues gives
			// key 10000.
			mediumSequence = (int)Math.ceil(position/thumbnailCues.get(0).durationMs);
			key = mediumSequence*thumbnailCues.get(0).durationMs;
			
		} else if (type == ScrubbingType.WEBVTT) {
			lock.lock();
			key = 0;
			// A copy, since fetch tasks may store tiles meanwhile.
			for(Integer reference:new ArrayList<Integer>(bitmapCache.keySet())) {
				if (position > reference.intValue() && reference.intValue() > key) {
					key = reference.intValue();
				}
			}
			lock.unlock();
			
		} else {
			return bitmap;
		}
		
		if (bitmapCache != null) {
			bitmap = bitmapCache.get(key);
		}

		// Past the last cue start, once everything is loaded, the last cue's tile is used.
		if (bitmap == null &&
			type == ScrubbingType.WEBVTT &&
			state == ScrubbingState.COMPLETE &&
			position <= player.getPrimaryDuration()) {

			int index = thumbnailCues.size();

			key = thumbnailCues.get(thumbnailCues.size()-1).startMs;
			bitmap = bitmapCache.get(key);
		}
		
		if (bitmap != null) {
			if (type == ScrubbingType.DASH &&
				player.getPrimaryDuration() == 0) {
				// Live keys go back to positions relative to the seekable range, the frame the
				// caller passed in.
				key = key - player.getHttpStreamingSeekableRange()[0];
			}
			
			float ratio = player.getPixelAspectRatio();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Corrects for non-square pixels: a 320x180 tile with ratio 1.5 becomes 320x120, and
			// with ratio 0.5 it becomes 640x180.
			if (ratio > 1.0) {
				h = (int)((float)h / ratio);
			} else {
				w = (int)((float)w / ratio);
			}
			
			/* A recycled bitmap cannot be scaled */
			if (!bitmap.isRecycled()) {
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
			}
			lastPosition = key;
		}

		return bitmap;
	}

	/**
	 * Objects are compared by reference, so passing the same context object again does not mark it
	 * changed.
	 */
	void setThumbnailContext(VOPlayer.ThumbnailContext context) {
		if (context != thumbnailContext) {
			contextChanged = true;
		}
		thumbnailContext = context;
		if (0 == baseNumber) {
			baseNumber = context.startNumber;
		}
	}

	/**
	 * Restores default pool sizes and bandwidth thresholds, applies configured overrides (pool
	 * sizes only when below 30), then picks the source type and may start loading.
	 */
	synchronized void configure(String sourceUrl, VOPlayer.ScrubbingSpriteInfo spriteInfo) {

		this.sourceUrl = sourceUrl;
		failureCount = 0;
		
		lowThreadPriority = 1;
		mediumLowThreadPriority = 3;
		mediumThreadPriority = 5;
		highThreadPriority = 15;
		if (configuration.threadPriority != null) {
			for (VOPlayer.ThreadPriority priority:configuration.threadPriority.keySet()) {
				if (priority == VOPlayer.ThreadPriority.SCRUBBING_THREAD_LOW) {
					if (configuration.threadPriority.get(priority) < 30) {
						lowThreadPriority = configuration.threadPriority.get(priority);
					}
				} else if (priority == VOPlayer.ThreadPriority.SCRUBBING_THREAD_MEDIUM_LOW) {
					if (configuration.threadPriority.get(priority) < 30) {
						mediumLowThreadPriority = configuration.threadPriority.get(priority);
					}
				} else if (priority == VOPlayer.ThreadPriority.SCRUBBING_THREAD_MEDIUM) {
					if (configuration.threadPriority.get(priority) < 30) {
						mediumThreadPriority = configuration.threadPriority.get(priority);
					}
				} else if (priority == VOPlayer.ThreadPriority.SCRUBBING_THREAD_HIGH) {
					if (configuration.threadPriority.get(priority) < 30) {
						highThreadPriority = configuration.threadPriority.get(priority);
					}
				}
			}
		}
		
		lowBandwidthThreshold = 5000000;
		mediumBandwidthThreshold = 7000000;
		highBandwidthThreshold = 10000000;
		if (configuration.bandwidthThreshold != null) {
			for (VOPlayer.BandwidthThreshold threshold:configuration.bandwidthThreshold.keySet()) {
				if (threshold == VOPlayer.BandwidthThreshold.SCRUBBING_BANDWIDTH_LOW) {
					lowBandwidthThreshold = configuration.bandwidthThreshold.get(threshold);
				} else if (threshold == VOPlayer.BandwidthThreshold.SCRUBBING_BANDWIDTH_MEDIUM) {
					mediumBandwidthThreshold = configuration.bandwidthThreshold.get(threshold);
				} else if (threshold == VOPlayer.BandwidthThreshold.SCRUBBING_BANDWIDTH_HIGH) {
					highBandwidthThreshold = configuration.bandwidthThreshold.get(threshold);
				}
			}
		}
				
		this.state = ScrubbingState.CONFIGURED;
		// A fresh condition for this run; reset nulls the previous one.
		stateChanged = lock.newCondition();
		
		// With nothing to configure it returns to INIT and assumes DASH, so a later initSpriteInfo
		// goes straight to the DASH branch.
		if (sourceUrl == null &&
			spriteInfo == null &&
			type == ScrubbingType.UNDEFINED &&
			thumbnailContext == null) {
			state = ScrubbingState.INIT;
			type = ScrubbingType.DASH;
			
		} else if (type == ScrubbingType.UNDEFINED) {
			// Only a URL containing ".vtt" is accepted as a new source; anything else marks
			// NOT_AVAILABLE.
			if (sourceUrl.contains(".vtt")) {
				type = ScrubbingType.WEBVTT;
				thumbnailCues = new ArrayList<ThumbnailCue>();
				playlistReady = lock.newCondition();
				vttThread = new VttDownloadThread(sourceUrl);
				vttThread.start();

			} else {
				setState(ScrubbingState.NOT_AVAILABLE);
			}
			
		} else if (type == ScrubbingType.DASH) {
			// Without autoStart, DASH fetching waits for onBufferingUpdate to report 100%.
			if (autoStart) {
				startThread = new StartThread();
				startThread.start();
			}
		}
	}

	/**
	 * Can only switch COMPLETE events back on, and only for DASH.
	 */
	void enableCompleteNotify(boolean notify) {
		if (type != ScrubbingType.DASH || true != notify) {
			return;
		}
		
		completeNotify = true;
	}

	ScrubbingState getState() {
		return state;
	}

	/**
	 * Reads the grid from the first thumbnail track: "5x5" gives 5 columns and 5 lines, "10" gives
	 * 10x1. A 10 s sheet with 25 tiles gives an interval of 400 ms. It then configures with the
	 * track's URL template.
	 */
	void initSpriteInfo(boolean autoStart) {
		if(null != thumbnailContext &&
		   null !=  thumbnailContext.thumbnailTrackInfo ) { 
			
			this.autoStart = autoStart;
			contextChanged = false;
			if (spriteInfo == null) {
				spriteInfo = new VOPlayer.ScrubbingSpriteInfo();
			}
			if(type == ScrubbingType.UNDEFINED) {
				type = ScrubbingType.DASH;
			}
			VOPlayer.ThumbnailTrackInfo  thumbnailInfo = thumbnailContext.thumbnailTrackInfo[0];
			String token = thumbnailInfo.value;
			String[] strings = token.split("x");
			if (strings.length == 2) {
				spriteInfo.mSpriteColums = Integer.parseInt(strings[0], 10);
				spriteInfo.mSpriteLines = Integer.parseInt(strings[1], 10);
				
			} else {
				spriteInfo.mSpriteColums = Integer.parseInt(token, 10);
				spriteInfo.mSpriteLines = 1;
			}
			spriteInfo.mInterval = Math.round((float)(1000L * thumbnailContext.duration) / (float)(spriteInfo.mSpriteColums * spriteInfo.mSpriteLines));
			configure(thumbnailInfo.thumbnailURL, spriteInfo);
		}
	}

	boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Interrupting the fetch thread ends its batch wait, and every running task is cancelled and
	 * flagged.
	 */
	synchronized void cancelPendingTasks() {
		if (thumbnailThread != null) {
			thumbnailThread.interrupt();
			thumbnailThread = null;
		}
		if (pendingTasks != null) {
			synchronized(pendingTasks) {
				for( Integer key : pendingTasks.keySet() ) {
					((Future<?>)pendingTasks.get(key).second).cancel(true);
					pendingTasks.get(key).first.cancel();
				}
				pendingTasks.clear();
				pendingTasks = null;
			}
		}
	}

	/**
	 * Flags are restored to their constructor values, and the open connections are closed on a
	 * separate thread before the full reset.
	 */
	protected void release() {
		state = ScrubbingState.INIT;
		type = ScrubbingType.UNDEFINED;
		availableNotify = true;
		completeNotify = true;
		retrying = false;
		
		ConnectionCloseThread closeThread = new ConnectionCloseThread();
		closeThread.start();
		stopStartThread();
		reset();
	}

	@Override
	public void onBufferingUpdate(VOPlayer mp, int percent) {
		// Fetching starts at most once from here, since it requires CONFIGURED and startFetching
		// moves the state on.
		if (!autoStart && percent == 100 && state == ScrubbingState.CONFIGURED) {
			startThread = new StartThread();
			startThread.start();
		}
	}
};
