package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.services.home.HomeLastViewedService;

/**
 * Uses the home last-viewed service's behaviour unchanged under the My Media type.
 */
public class MyMediaLastViewedService extends HomeLastViewedService {
}
