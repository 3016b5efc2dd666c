package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.movies.MoviesMyActiveService;

/**
 * Uses the movies active-rentals service's behaviour unchanged under the watchlist type.
 */
public class MyWatchlistRentalsService extends MoviesMyActiveService {
}
