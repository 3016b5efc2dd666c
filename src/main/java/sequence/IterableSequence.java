/*
 * Gives a new iterator on each call, so it can be traversed again.
 */
package sequence;

import java.util.Iterator;

public interface IterableSequence<T>
{
    Iterator<T> iterator();
}
