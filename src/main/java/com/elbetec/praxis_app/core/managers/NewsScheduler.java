/*
 * Runs a periodic news reload. start builds an Observable once and caches it; it ticks every 60
 * minutes and turns each tick into a label. start then subscribes an observer that calls doWork on
 * every tick, keeps that observer as the static disposable, and runs one reload straight away.
 * stop disposes the subscription and clears it, and isRunning reports whether one is held.
 */
package com.elbetec.praxis_app.core.managers;

import android.util.Log;

import com.elbetec.praxis_app.news.model.NewsItem;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class NewsScheduler {

  private final static String TAG = "NewsShedule";
  private static Disposable disposable;
  private static Observable<String> observable;

  public static boolean isRunning() {
    // True from start until stop. stop sets the field back to null, so it does not stay true once
    // disposed.
    return disposable != null;
  }

  public static void start() {

    // ticks every 60 minutes; each tick is turned into a label for the work log
    if (observable == null) {
      observable = Observable.interval(60, TimeUnit.MINUTES)
              .subscribeOn(Schedulers.io())
              .map(new Function<Long, String>() {
                @Override
                public String apply(Long aLong) {
                  // The label is only used in the log line. For example, the first tick (0) gives
                  // "0 times II".
                  return aLong + " times II";
                }
              });
    }

    Log.d(TAG, "getSubject");

    DisposableObserver<String> subscriber = new DisposableObserver<String>() {
      @Override
      public void onNext(String nr) {
        doWork(nr);
      }

      @Override
      public void onError(Throwable throwable) {
      }

      @Override
      public void onComplete() {
        Log.d(TAG, "completed");
      }
    };

    // The observer is itself a Disposable, so storing it is enough for stop to cancel the
    // interval. The cached observable is kept and reused by the next start.
    observable.subscribeWith(subscriber);
    disposable = subscriber;

    // The first reload runs synchronously on the caller's thread rather than waiting 60 minutes
    // for the first tick.
    doWork("initial");
  }

  private static void doWork(String nr) {
    Log.d(TAG, "doing work nr. " + nr + " on " + Thread.currentThread().getName());
    NewsItem.reloadRemotely();
  }

  public static void stop() {
    // Clearing the field lets a later start subscribe again and makes isRunning report false.
    if (disposable != null && ! disposable.isDisposed()) {
      Log.d(TAG, "unsubscribe");
      disposable.dispose();
      disposable = null;
    }
  }
}
