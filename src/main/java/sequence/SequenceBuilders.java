package sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequencesKt;

/**
 * Static entry points that only forward to Kotlin's SequencesKt. Raw types pass through with no
 * element type checked.
 */
public final class SequenceBuilders {
   public static IterableSequence fromSource(final Function2 source) {
      return SequencesKt.sequence(source)::iterator;
   }

   public static IterableSequence fromIterator(final Iterator iterator) {
      return SequencesKt.asSequence(iterator)::iterator;
   }

   public static IterableSequence createFromTransform(final Function0 transform, final Function1 mapper) {
      // The seed is taken anew for each iterator, as Kotlin's generateSequence(seedFunction,
      // nextFunction) does.
      return () -> SequencesKt.generateSequence(transform.invoke(), mapper).iterator();
   }

   public static Iterable asIterable(final IterableSequence receiver) {
      return SequencesKt.asIterable(receiver::iterator);
   }

   public static IterableSequence mapSequence(final IterableSequence receiver, final Function1 mapper) {
      return SequencesKt.map(receiver::iterator, mapper)::iterator;
   }

   public static List toList(final IterableSequence receiver) {
      return SequencesKt.toList(receiver::iterator);
   }
}
