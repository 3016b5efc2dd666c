/*
 * Adds nothing to TVReminderService; every behavior is inherited from it.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.tv.TVReminderService;

public class MyWatchlistRemindersService extends TVReminderService {
}
