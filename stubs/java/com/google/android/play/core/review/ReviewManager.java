// Stand-in for Play Core's com.google.android.play.core.review.ReviewManager: no review dialog; launches are recorded in standin.Calls.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

import standin.Calls;

public class ReviewManager {
    private static final String TAG = "StandIn";

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "ReviewManager.requestReviewFlow");
        // Always succeeds at once; Play Core's task can fail.
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "ReviewManager.launchReviewFlow: " + activity);
        Calls.record("ReviewManager.launchReviewFlow", activity, reviewInfo);
        return new Task<>(null);
    }
}
