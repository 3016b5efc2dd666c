/* Stand-in for Firebase's event handler (firebase-components is not reliably served here): takes
 * events of its type or a subtype. */
package com.google.firebase.events;

public interface EventHandler<T> {
    void handle(Event<? extends T> event);
}
