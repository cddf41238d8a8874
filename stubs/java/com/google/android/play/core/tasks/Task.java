// Stand-in for Play Core's com.google.android.play.core.tasks.Task: always complete, so listeners run at once.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    /** A task that has already succeeded with the result. */
    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }
}
