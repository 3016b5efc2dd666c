package sequence;

import java.util.Iterator;
import java.util.List;

import function.ChannelSettingsService;
import function.Mapper;
import function.Transform;

/**
 * Static entry points that only forward to SettingsService, FavoritesService and the inherited
 * ChannelSettings helpers. Raw types pass through with no element type checked.
 */
public final class SequenceBuilders extends ChannelSettings {
   public static IterableSequence fromSource(final ChannelSettingsService source) {
      return SettingsService.buildSequence(source);
   }

   public static IterableSequence fromIterator(final Iterator iterator) {
      return FavoritesService.asSequence(iterator);
   }

   public static IterableSequence createFromTransform(final Transform transform, final Mapper mapper) {
      return FavoritesService.generateSequence(transform, mapper);
   }

   public static Iterable asIterable(final IterableSequence receiver) {
      return ChannelSettings.asIterable(receiver);
   }

   public static IterableSequence mapSequence(final IterableSequence receiver, final Mapper mapper) {
      return ChannelSettings.mapSequence(receiver, mapper);
   }

   public static List toList(final IterableSequence receiver) {
      return ChannelSettings.toList(receiver);
   }
}
