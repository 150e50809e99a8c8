/*
 * Tracks RxJava disposables in a lazily created HashSet so they can be disposed together; once the
 * bag is disposed, further additions are disposed immediately instead of stored. The volatile
 * disposed flag gives an early exit without the lock in add, delete, dispose and size, and each of
 * these checks it again inside synchronized(this) before touching the set. dispose detaches the
 * set under the lock and disposes its members outside it, while removeDisposed prunes members that
 * are already disposed.
 */
package de.elbetec.libs.common;

import android.util.Log;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DisposableBag implements Disposable, DisposableContainer {
    private volatile boolean disposed;
    private HashSet<Disposable> disposables;

    public DisposableBag() {

    }

    /**
     * Disposes every element of a detached set and collects non-fatal failures, so one throwing
     * element does not stop the rest; throwIfFatal rethrows fatal errors immediately.
     */
    private void disposeAll(HashSet<Disposable> set) {
        if (set == null) {
            return;
        }

        List<Throwable> errors = null;
        for (Object o : set.toArray()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }

        if (errors != null) {
            if (errors.size() == 1) {
                // A single failure is rethrown through wrapOrThrow instead of being wrapped in a
                // CompositeException.
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public boolean remove(Disposable disposable) {
        // Only a disposable actually removed from a live bag is disposed; if it was absent or the
        // bag is already disposed, nothing is called and false is returned.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Disposable disposable) {
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            HashSet<Disposable> set = disposables;
            if (set == null || !set.remove(disposable)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean add(Disposable disposable) {
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    HashSet<Disposable> ds = disposables;
                    if (ds == null) {
                        ds = new HashSet<>();
                        disposables = ds;
                    }

                    ds.add(disposable);
                    return true;
                }
            }
        }
        // Reached when the bag is disposed: the argument is disposed at once rather than being
        // tracked.
        disposable.dispose();
        return false;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        HashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = disposables;
            // disposeAll runs after leaving the monitor, so other threads are not blocked while
            // the members are disposed.
            disposables = null;
        }
        disposeAll(set);
    }

    // removes and disposes all tracked resources that are already disposed
    public void removeDisposed() {
        HashSet<Disposable> toRemove = new HashSet<>();
        // The set is copied under the lock.
        HashSet<Disposable> current;
        synchronized (this) {
            // Scanning a copy lets isDisposed be called without holding the lock; entries removed
            // meanwhile make remove return false.
            current = disposables != null ? new HashSet<>(disposables) : null;
        }
        if (current == null) {
            return;
        }
        for (Disposable d : current) {
            if(d != null) {
                if (d.isDisposed()) {
                    toRemove.add(d);
                }
            }else{
                Log.d("Disposables","resource is null");
            }

        }
        if (toRemove.size() > 0) {

            Log.d("Disposables","deleting "+toRemove.size()+" disposed resources");
        }
        // Removal happens in a second pass, through remove(), which takes the lock and modifies
        // the tracked set.
        for (Disposable d : toRemove) {
            // remove also calls dispose again on each of these already-disposed entries.
            this.remove(d);
        }
    }

    public int size() {
        // Returns 0 both after disposal and before the first add, when the set is still null.
        if (disposed) {
            return 0;
        }
        synchronized (this) {
            if (disposed) {
                return 0;
            }
            HashSet<Disposable> set = disposables;
            return set != null ? set.size() : 0;
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
