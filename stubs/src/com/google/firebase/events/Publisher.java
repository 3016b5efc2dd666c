/* Stand-in for Firebase's event publisher (firebase-components is not reliably served here). */
package com.google.firebase.events;

public interface Publisher {
    void publish(Event<?> event);
}
