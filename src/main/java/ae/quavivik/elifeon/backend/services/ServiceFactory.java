/*
 * Keeps one shared instance of each screen service in a static map keyed by its simple class name.
 * initialize builds the map once, getServiceById hands out the stored instance for a name, and
 * clearServicesMap clears filters and resets every instance while keeping them registered. Because
 * every lookup returns the same object, filter or paging state one caller leaves on a service is
 * seen by the next caller until it is cleared. Before initialize runs, lookups return null and
 * clearing does nothing.
 */
package ae.quavivik.elifeon.backend.services;

import ae.quavivik.elifeon.backend.services.epg.ProgramGuideServiceE3;
import ae.quavivik.elifeon.backend.services.home.HomeBannersService;
import ae.quavivik.elifeon.backend.services.home.HomeCatchupService;
import ae.quavivik.elifeon.backend.services.home.HomeFavoritesService;
import ae.quavivik.elifeon.backend.services.home.HomeLastViewedService;
import ae.quavivik.elifeon.backend.services.home.HomeMiniGuideService;
import ae.quavivik.elifeon.backend.services.home.HomeMostWatchedService;
import ae.quavivik.elifeon.backend.services.home.HomePopularService;
import ae.quavivik.elifeon.backend.services.home.HomePremiumService;
import ae.quavivik.elifeon.backend.services.home.HomeRecommendedService;
import ae.quavivik.elifeon.backend.services.home.HomeTrendingService;
import ae.quavivik.elifeon.backend.services.movies.MoviesEditorChoicesService;
import ae.quavivik.elifeon.backend.services.movies.MoviesFavoritesService;
import ae.quavivik.elifeon.backend.services.movies.MoviesGenreAndMoodsService;
import ae.quavivik.elifeon.backend.services.movies.MoviesMustSee;
import ae.quavivik.elifeon.backend.services.movies.MoviesMyActiveService;
import ae.quavivik.elifeon.backend.services.movies.MoviesNewReleasesService;
import ae.quavivik.elifeon.backend.services.movies.MoviesPremiumService;
import ae.quavivik.elifeon.backend.services.movies.MoviesRecommendedService;
import ae.quavivik.elifeon.backend.services.movies.MoviesSpecialService;
import ae.quavivik.elifeon.backend.services.movies.MoviesTopRatedService;
import ae.quavivik.elifeon.backend.services.movies.MoviesTrendingService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaActiveService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaDownloadsService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaFavoritesService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaLastViewedService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaLastViewedServiceKid;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaRecordedPVRService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaScheduledPVRService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaVideoPacksService;
import ae.quavivik.elifeon.backend.services.mymedia.StorePackagesService;
import ae.quavivik.elifeon.backend.services.series.SeriesFavoritesService;
import ae.quavivik.elifeon.backend.services.series.SeriesGenreAndMoodsService;
import ae.quavivik.elifeon.backend.services.series.SeriesKidsAdventureService;
import ae.quavivik.elifeon.backend.services.series.SeriesKidsFantasyService;
import ae.quavivik.elifeon.backend.services.series.SeriesNewReleasesService;
import ae.quavivik.elifeon.backend.services.series.SeriesRecommendedService;
import ae.quavivik.elifeon.backend.services.series.SeriesSpecialsService;
import ae.quavivik.elifeon.backend.services.series.SeriesTopRatedService;
import ae.quavivik.elifeon.backend.services.series.SeriesTrendingService;
import ae.quavivik.elifeon.backend.services.tv.TVCatchupService;
import ae.quavivik.elifeon.backend.services.tv.TVFavoritesService;
import ae.quavivik.elifeon.backend.services.tv.TVMostWatchedService;
import ae.quavivik.elifeon.backend.services.tv.TVNextSevenDaysService;
import ae.quavivik.elifeon.backend.services.tv.TVPopularChannelsService;
import ae.quavivik.elifeon.backend.services.tv.TVRecommendedService;
import ae.quavivik.elifeon.backend.services.tv.TVReminderService;
import ae.quavivik.elifeon.backend.services.tv.TVTrendingService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistDownloadsService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistLiveService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistMoviesService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistProgramsService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistPurchasedService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistRecordingsService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistRemindersService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistRentalsService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistSeriesService;

import java.util.HashMap;

public class ServiceFactory {
    /**
     * Null until initialize runs; afterwards each key is the simple class name of the instance
     * stored under it, and no shown code removes entries or replaces the map.
     */
    private static HashMap<String, AbstractService> mServiceMap;

    /**
     * Only the first call builds instances; later calls stop at the null check, so each service is
     * created once and reused from then on.
     */
    public static void initialize() {
        if (mServiceMap == null) {
            // A plain HashMap keeps no insertion order, so the order of the puts below does not
            // decide the order in which clearServicesMap visits services.
            mServiceMap = new HashMap<String, AbstractService>();
            // Keys come from getSimpleName, so a caller must pass the bare class name with exact
            // spelling and case, for example "HomeBannersService", and renaming a class changes
            // its id.
            mServiceMap.put(ProgramGuideServiceE3.class.getSimpleName(), new ProgramGuideServiceE3());
            mServiceMap.put(HomeBannersService.class.getSimpleName(), new HomeBannersService());
            mServiceMap.put(HomeMiniGuideService.class.getSimpleName(), new HomeMiniGuideService());
            mServiceMap.put(HomeFavoritesService.class.getSimpleName(), new HomeFavoritesService());
            mServiceMap.put(HomeLastViewedService.class.getSimpleName(), new HomeLastViewedService());
            mServiceMap.put(HomePopularService.class.getSimpleName(), new HomePopularService());
            mServiceMap.put(HomePremiumService.class.getSimpleName(), new HomePremiumService());
            mServiceMap.put(HomeRecommendedService.class.getSimpleName(), new HomeRecommendedService());
            mServiceMap.put(HomeTrendingService.class.getSimpleName(), new HomeTrendingService());
            mServiceMap.put(HomeMostWatchedService.class.getSimpleName(), new HomeMostWatchedService());
            mServiceMap.put(HomeCatchupService.class.getSimpleName(), new HomeCatchupService());

            // Movie screen services; every entry is created here with a no-argument constructor,
            // so none of them receives configuration from the factory.
            mServiceMap.put(MoviesFavoritesService.class.getSimpleName(), new MoviesFavoritesService());
            mServiceMap.put(MoviesGenreAndMoodsService.class.getSimpleName(), new MoviesGenreAndMoodsService());
            mServiceMap.put(MoviesNewReleasesService.class.getSimpleName(), new MoviesNewReleasesService());
            mServiceMap.put(MoviesRecommendedService.class.getSimpleName(), new MoviesRecommendedService());
            mServiceMap.put(MoviesEditorChoicesService.class.getSimpleName(), new MoviesEditorChoicesService());
            mServiceMap.put(MoviesTopRatedService.class.getSimpleName(), new MoviesTopRatedService());
            mServiceMap.put(MoviesTrendingService.class.getSimpleName(), new MoviesTrendingService());
            mServiceMap.put(MoviesPremiumService.class.getSimpleName(), new MoviesPremiumService());
            // MoviesMustSee has no Service suffix, so its key is just "MoviesMustSee", unlike its
            // neighbours.
            mServiceMap.put(MoviesMustSee.class.getSimpleName(), new MoviesMustSee());
            mServiceMap.put(MoviesSpecialService.class.getSimpleName(), new MoviesSpecialService());
            mServiceMap.put(MoviesMyActiveService.class.getSimpleName(), new MoviesMyActiveService());
            // StorePackagesService is imported from the mymedia package but is registered with the
            // movie group; only its simple name matters for lookup.
            mServiceMap.put(StorePackagesService.class.getSimpleName(), new StorePackagesService());

            // My-media services; because keys ignore packages, two classes sharing a simple name
            // in different packages would overwrite each other here, with the later put winning.
            mServiceMap.put(MyMediaActiveService.class.getSimpleName(), new MyMediaActiveService());
            mServiceMap.put(MyMediaFavoritesService.class.getSimpleName(), new MyMediaFavoritesService());
            mServiceMap.put(MyMediaLastViewedService.class.getSimpleName(), new MyMediaLastViewedService());
            // The kid variant is its own class, so it gets its own key and its own instance,
            // separate from MyMediaLastViewedService.
            mServiceMap.put(MyMediaLastViewedServiceKid.class.getSimpleName(), new MyMediaLastViewedServiceKid());
            mServiceMap.put(MyMediaVideoPacksService.class.getSimpleName(), new MyMediaVideoPacksService());
            mServiceMap.put(MyMediaRecordedPVRService.class.getSimpleName(), new MyMediaRecordedPVRService());
            mServiceMap.put(MyMediaScheduledPVRService.class.getSimpleName(), new MyMediaScheduledPVRService());
            mServiceMap.put(MyMediaDownloadsService.class.getSimpleName(), new MyMediaDownloadsService());

            // Series screen services, each one a single instance shared by every caller that looks
            // it up.
            mServiceMap.put(SeriesFavoritesService.class.getSimpleName(), new SeriesFavoritesService());
            mServiceMap.put(SeriesGenreAndMoodsService.class.getSimpleName(), new SeriesGenreAndMoodsService());
            mServiceMap.put(SeriesKidsAdventureService.class.getSimpleName(), new SeriesKidsAdventureService());
            mServiceMap.put(SeriesKidsFantasyService.class.getSimpleName(), new SeriesKidsFantasyService());
            mServiceMap.put(SeriesNewReleasesService.class.getSimpleName(), new SeriesNewReleasesService());
            mServiceMap.put(SeriesRecommendedService.class.getSimpleName(), new SeriesRecommendedService());
            mServiceMap.put(SeriesSpecialsService.class.getSimpleName(), new SeriesSpecialsService());
            mServiceMap.put(SeriesTopRatedService.class.getSimpleName(), new SeriesTopRatedService());
            mServiceMap.put(SeriesTrendingService.class.getSimpleName(), new SeriesTrendingService());

            // TV screen services, registered the same way.
            mServiceMap.put(TVCatchupService.class.getSimpleName(), new TVCatchupService());
            mServiceMap.put(TVFavoritesService.class.getSimpleName(), new TVFavoritesService());
            mServiceMap.put(TVReminderService.class.getSimpleName(), new TVReminderService());
            mServiceMap.put(TVMostWatchedService.class.getSimpleName(), new TVMostWatchedService());
            mServiceMap.put(TVPopularChannelsService.class.getSimpleName(), new TVPopularChannelsService());
            mServiceMap.put(TVNextSevenDaysService.class.getSimpleName(), new TVNextSevenDaysService());
            mServiceMap.put(TVRecommendedService.class.getSimpleName(), new TVRecommendedService());
            mServiceMap.put(TVTrendingService.class.getSimpleName(), new TVTrendingService());

            // Watchlist services; adding a new screen service needs an import and a put like
            // these, or getServiceById returns null for its name.
            mServiceMap.put(MyWatchlistRecordingsService.class.getSimpleName(), new MyWatchlistRecordingsService());
            mServiceMap.put(MyWatchlistRemindersService.class.getSimpleName(), new MyWatchlistRemindersService());
            mServiceMap.put(MyWatchlistRentalsService.class.getSimpleName(), new MyWatchlistRentalsService());
            mServiceMap.put(MyWatchlistDownloadsService.class.getSimpleName(), new MyWatchlistDownloadsService());
            mServiceMap.put(MyWatchlistPurchasedService.class.getSimpleName(), new MyWatchlistPurchasedService());

            // Further watchlist services, in the same map as all the others.
            mServiceMap.put(MyWatchlistLiveService.class.getSimpleName(), new MyWatchlistLiveService());
            mServiceMap.put(MyWatchlistProgramsService.class.getSimpleName(), new MyWatchlistProgramsService());
            mServiceMap.put(MyWatchlistMoviesService.class.getSimpleName(), new MyWatchlistMoviesService());
            mServiceMap.put(MyWatchlistSeriesService.class.getSimpleName(), new MyWatchlistSeriesService());
        }
    }

    /**
     * Returns the shared instance for id, or null when initialize has not run or no registered
     * class has that simple name; callers must handle the null.
     */
    public static AbstractService getServiceById(String id) {
        // Every value put by initialize is a newly created object, so a null result only ever
        // means a missing map or an unknown id, never a stored null.
        if (mServiceMap != null && mServiceMap.containsKey(id)) {
            return mServiceMap.get(id);
        }
        return null;
    }

    /**
     * Resets the state of every registered service without unregistering anything, so later
     * lookups return the same instances, now cleared.
     */
    public static void clearServicesMap() {
        if (mServiceMap != null) {
            // Visits services in HashMap order, which is not the order of the puts in initialize.
            for (String key : mServiceMap.keySet()) {
                AbstractService service = mServiceMap.get(key);
                if (service != null) {
                    // On each service clearFilters runs first and reset second, one service at a
                    // time.
                    service.clearFilters();
                    service.reset();
                }
            }
        }
    }
}
