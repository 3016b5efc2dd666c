package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.home.HomePopularService;

/**
 * Channels popular now on the TV screen. HomePopularService does the loading and switches its
 * scenario to TV_POPULAR_CHANNELS_NOW for this type.
 */
public class TVPopularChannelsService extends HomePopularService {
}
