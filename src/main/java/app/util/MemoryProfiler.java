/*
 * Counts the objects registered with track without keeping them alive. The WeakHashMap drops an
 * entry once its key is garbage collected, and printRetained logs the current size.
 */
package app.util;

import java.util.WeakHashMap;

public class MemoryProfiler {

  public static WeakHashMap<Object, Boolean> retainedObjects;

  public static void track(Object object) {

    if (null == retainedObjects) {
      retainedObjects = new WeakHashMap<>();
    }

    retainedObjects.put(object, true);
  }

  public static void printRetained() {

    if (null != retainedObjects) {
      Logger.debug("DEBUG:", "MemoryProfiler:printRetainedObjects:" + retainedObjects.size());
    }

  }

}
