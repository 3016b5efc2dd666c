package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for creating {@link androidx.core.util.Pools.Pool Pools}.
 */
public final class FactoryPools {

    /**
     * An object that can be pooled and exposes a state verifier that is told whether it is
     * in use or released.
     */
    public interface Poolable {
        /** Returns the {@link StateVerifier} for this object */
        @NonNull
        StateVerifier getStateVerifier();
    }

    /**
     * An interface used to reset objects before returning them to a {@link
     * androidx.core.util.Pools.Pool}.
     *
     * @param <T>
     *            The type of object that can be reset by this Resetter.
     */
    public interface Resetter<T> {
        /** Resets the object before it is added to the pool. */
        void reset(@NonNull T object);
    }

    /**
     * An interface for creating new objects to be pooled.
     *
     * @param <T>
     *            The type of object that will be created by this Factory.
     */
    public interface Factory<T> {
        /** Creates a new instance of the given type. */
        T create();
    }

    /**
     * Returns a synchronized pool that will use the given {@link Factory} to construct new
     * instances when the pool is empty and marks objects as in use or released through
     * {@link Poolable#getStateVerifier()}.
     *
     * @param size
     *            The maximum number of objects the pool will hold.
     * @param factory
     *            The {@link Factory} that will be used to construct new instances when the pool
     *            is empty.
     * @param <T>
     *            The type of object that will be stored in this pool.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createPool(int size, @NonNull Factory<T> factory) {
        // Pooled objects keep their state as released, so the no-op resetter is enough here. Only
        // the state verifier is flipped on acquire and release.
        return wrapWithDefaultResetter(new Pools.SynchronizedPool<T>(size), factory);
    }

    /**
     * Returns a synchronized Pool for {@link List ListS} of a given type to avoid allocating
     * new {@link List ListS}. Lists are cleared when they are released to the pool.
     *
     * @param <T> The type of object contained in the {@link List}.
     * @param size The maximum number of lists to contain in the pool.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        // Unlike createPool, this path has a real resetter, and T need not be Poolable.
        return wrapPool(new Pools.SynchronizedPool<List<T>>(size), new Factory<List<T>>() {
            @NonNull
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(@NonNull List<T> list) {
                // Clearing drops the references to the elements, so a list waiting in the pool
                // does not keep them reachable.
                list.clear();
            }
        });
    }

    /**
     * Returns a synchronized pool for lists of a given type with the default size of 20.
     * Lists are cleared when they are released to the pool.
     *
     * @param <T> The type of object contained in the {@link List}.
     * @see #createListPool(int)
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        // At most 20 lists are held. More can still be acquired, because the factory makes new
        // ones when the pool is empty.
        return createListPool(20 /*maxPoolSize*/);
    }

    @NonNull
    private static <T extends Poolable> Pools.Pool<T> wrapWithDefaultResetter(
            @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory) {
        return wrapPool(pool, factory, FactoryPools.<T>getNoopResetter());
    }

    @NonNull
    private static <T> Pools.Pool<T> wrapPool(
            @NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private static <T> Resetter<T> getNoopResetter() {
        // The unchecked cast holds for any T because the shared resetter never reads or changes
        // its argument.
        return (Resetter<T>) noopResetter;
    }

    private static final Resetter<Object> noopResetter = new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
            // Do nothing.
        }
    };

    /**
     * A wrapping {@link androidx.core.util.Pools.Pool} that constructs a new
     * object using the provided {@link Factory} when there are no objects available
     * to return from {@link #acquire()}.
     *
     * @param <T>
     *            The type of object the pool will store.
     */
    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Resetter<T> resetter;
        private final Pools.Pool<T> pool;

        FactoryPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
                    @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // The backing pool returns null when empty. Size limits only how many idle objects are
            // kept, not how many exist.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // New and reused objects are both marked in use, so the verifier sees the same state
            // either way.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(false /*isReleased*/);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            // The instance is marked released and reset even if the backing pool then rejects it.
            // The backing pool returns false when it already holds size objects.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true /*isReleased*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }
}
