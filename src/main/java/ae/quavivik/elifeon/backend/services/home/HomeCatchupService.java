package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.tv.TVCatchupService;

/**
 * Uses the TV catch-up service's behaviour unchanged as a home row.
 */
public class HomeCatchupService extends TVCatchupService {
}
