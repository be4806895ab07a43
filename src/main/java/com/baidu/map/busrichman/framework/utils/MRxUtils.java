/*
 * Wraps synchronous callbacks in RxJava 2 Observables. Callable supplies one value and Callable1 a
 * list; createObservable turns either into a cold Observable that runs the callback on each
 * subscribe, emits its result once and completes. convert passes every upstream item through such
 * an Observable, and exeComputeObservable runs a callback on the computation scheduler without
 * reporting its outcome.
 */
package com.baidu.map.busrichman.framework.utils;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MRxUtils {

    public static <T> Observable<Object> convert(Observable<T> observable, Scheduler scheduler) {
        // Each item is wrapped in an inner Observable that emits it once, so flatMap passes items
        // through unchanged, now typed as Object; subscribeOn picks the thread the upstream is
        // subscribed on.
        return observable.flatMap(new Function<T, ObservableSource<Object>>() {
            @Override
            public ObservableSource<Object> apply(final T t) throws Exception {
                return createObservable(new MRxUtils.Callable<Object>() {
                    @Override
                    public Object call() {
                        return t;
                    }
                });
            }
        }).subscribeOn(scheduler);
    }

    /**
     * 执行计算任务
     * */
    public static <R> void exeComputeObservable(Callable<R> callable) {
        Observable.create(new ObservableOnSubscribe<R>() {
            @Override
            public void subscribe(ObservableEmitter<R> emitter) {
                // subscribeOn makes the callable run on a computation thread. A null result is
                // sent as a plain Throwable error, because RxJava 2 rejects null items.
                R result = callable.call();
                if (result == null) {
                    emitter.onError(new Throwable());
                    return;
                }
                emitter.onNext(result);
                emitter.onComplete();
            }
        }).observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation()).subscribe(new Consumer<R>() {
            @Override
            public void accept(R value) {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
            }
        });
    }

    public interface Callable<T> {
        T call();
    }

    public interface Callable1<T> {
        List<T> call();
    }

    public static <R> Observable<R> createObservable(final Callable<R> callable) {
        return Observable.create(new ObservableOnSubscribe<R>() {
            @Override
            public void subscribe(ObservableEmitter<R> emitter) {
                // The callable runs at subscribe time, once per subscriber. A null result is
                // turned by RxJava 2 into a NullPointerException error instead of being emitted.
                emitter.onNext(callable.call());
                emitter.onComplete();
            }
        });
    }

    public static <R> Observable<List<R>> createObservable(final Callable1<R> callable) {
        return Observable.create(new ObservableOnSubscribe<List<R>>() {
            @Override
            public void subscribe(ObservableEmitter<List<R>> emitter) {
                // Same as the single-value overload, but the callable returns a whole list that is
                // emitted as one item.
                emitter.onNext(callable.call());
                emitter.onComplete();
            }
        });
    }

    public static void emitter(Emitter<String> emitter, String value) {
        // A null or empty value becomes an error. Only non-empty strings are emitted and then
        // completed.
        if (value == null || value.isEmpty()) {
            emitter.onError(new Throwable());
            return;
        }
        emitter.onNext(value);
        emitter.onComplete();
    }

}
