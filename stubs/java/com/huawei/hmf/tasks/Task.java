// Stands in for com.huawei.hmf.tasks.Task (Huawei HMF): always complete, so listeners run at once.
package com.huawei.hmf.tasks;

/**
 * Lacks the getResult, isSuccessful and getException of Huawei's Task, so results reach callers
 * only through the listeners.
 */
public final class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Wiring for the stand-ins: a Task that succeeded with {@code result}. */
    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    /** Wiring for the stand-ins: a Task that failed with {@code exception}. */
    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
