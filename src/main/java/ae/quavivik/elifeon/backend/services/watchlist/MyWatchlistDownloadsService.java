package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.mymedia.MyMediaDownloadsService;

/**
 * Uses the My Media downloads service's behaviour unchanged under the watchlist type.
 */
public class MyWatchlistDownloadsService extends MyMediaDownloadsService {
}
