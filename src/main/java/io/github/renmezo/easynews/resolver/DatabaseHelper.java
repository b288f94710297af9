/*
 * Runs insert, query, update, delete and row-count requests against a ContentResolver and reports
 * the outcome through callbacks, so every public method returns void at once. Each method builds
 * the same chain around the given Uri: an anonymous Function's apply makes the resolver call with
 * the Uri it receives, an onNext override passes a value to the success callback, and an onError
 * override reports a Throwable. The Context and all request arguments are captured by those
 * anonymous classes and read only when apply runs. The onComplete() overrides are left empty.
 */
package io.github.renmezo.easynews.resolver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class DatabaseHelper {

    /**
     * Reports the Uri returned by ContentResolver.insert, which identifies the inserted row. A
     * null callback still lets the insert run, and its outcome is discarded.
     */
    public static void insertRecord(Context context, Uri uri, ContentValues values, DatabaseCallback<Uri> callback) {
        Observable.just(uri)
                .map(new Function<Uri, Uri>() {
                    @Override
                    public Uri apply(Uri inputUri) {
                        // Thực hiện thao tác trong background thread
                        return context.getContentResolver().insert(
                                inputUri,
                                values
                        );
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Uri>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reach the caller only as e.toString(), the exception class name
                        // plus its message, so onError never sees the exception object or its
                        // type.
                        if (callback != null) {
                            callback.onError(e.toString());
                        }
                    }

                    @Override
                    public void onNext(Uri new_uri) {
                        if (callback != null) {
                            callback.onSuccess(new_uri);
                        }
                    }
                });
    }


    /**
     * Hands the Cursor from ContentResolver.query straight to onSuccess. Nothing here reads or
     * closes it, so the callback owns it and must close it. Projection, selection, arguments and
     * sort order pass through unchanged, so null for any of them keeps the resolver's default
     * meaning.
     */
    public static void queryRecords(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, DatabaseCallback<Cursor> callback) {
        Observable.just(uri)
                .map(new Function<Uri, Cursor>() {
                    @Override
                    public Cursor apply(Uri inputUri) {
                        // Thực hiện thao tác trong background thread
                        return context.getContentResolver().query(inputUri, projection, selection, selectionArgs, sortOrder);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Cursor>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e.toString());
                        }
                    }

                    @Override
                    public void onNext(Cursor cursor) {
                        if (callback != null) {
                            callback.onSuccess(cursor);
                        }
                    }
                });
    }


    /**
     * Reports the count returned by ContentResolver.update, which is the number of rows changed.
     * Zero means the selection matched nothing, and it still arrives through onSuccess, not
     * onError.
     */
    public static void updateRecords(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs, DatabaseCallback<Integer> callback) {
        Observable.just(uri)
                .map(new Function<Uri, Integer>() {
                    @Override
                    public Integer apply(Uri inputUri) {
                        // Thực hiện thao tác trong background thread
                        return context.getContentResolver().update(inputUri, values, selection, selectionArgs);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Integer>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e.toString());
                        }
                    }

                    @Override
                    public void onNext(Integer updatedRows) {
                        if (callback != null) {
                            callback.onSuccess(updatedRows);
                        }
                    }
                });
    }


    /**
     * Follows the same pattern for ContentResolver.delete: the number of rows removed goes to
     * onSuccess. A selection that matches nothing yields onSuccess(0).
     */
    public static void deleteRecords(Context context, Uri uri, String selection, String[] selectionArgs, DatabaseCallback<Integer> callback) {
        Observable.just(uri)
                .map(new Function<Uri, Integer>() {
                    @Override
                    public Integer apply(Uri inputUri) {
                        // Thực hiện thao tác trong background thread
                        return context.getContentResolver().delete(inputUri, selection, selectionArgs);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Integer>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e.toString());
                        }
                    }

                    @Override
                    public void onNext(Integer deletedRows) {
                        if (callback != null) {
                            callback.onSuccess(deletedRows);
                        }
                    }
                });
    }


    // count row
    public static void countRows(Context context, Uri uri, CountCallback callback) {
        // Queries every column of every row, with no selection or sort order, and reports only
        // cursor.getCount().
        Observable.just(uri)
                .map(new Function<Uri, Cursor>() {
                    @Override
                    public Cursor apply(Uri inputUri) {
                        return context.getContentResolver().query(inputUri, null, null, null, null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Cursor>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is reported as a count of 0, so a caller cannot tell a failed
                        // query from an empty table; CountCallback has no error path.
                        if (callback != null) {
                            callback.onCount(0);
                        }
                    }

                    @Override
                    public void onNext(Cursor cursor) {
                        try {
                            if (callback != null) {
                                callback.onCount(cursor.getCount());
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                });
    }

    // Interface Callback
    public interface CountCallback {
        /**
         * Receives either the number of rows the query returned or 0 after an error.
         */
        void onCount(int count);
    }


}
