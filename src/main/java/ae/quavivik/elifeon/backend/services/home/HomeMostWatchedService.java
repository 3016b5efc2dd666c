package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.tv.TVMostWatchedService;

/**
 * Uses the TV most-watched channels service's behaviour unchanged as a home row.
 */
public class HomeMostWatchedService extends TVMostWatchedService {
}
