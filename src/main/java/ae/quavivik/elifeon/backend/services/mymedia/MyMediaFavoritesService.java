package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.services.home.HomeFavoritesService;

/**
 * Uses the home favorites service's behaviour unchanged under the My Media type.
 */
public class MyMediaFavoritesService extends HomeFavoritesService {
}
