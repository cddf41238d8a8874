// Stand-in for Play Core's com.google.android.play.core.review.ReviewManagerFactory.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    /**
     * Ignores the context, which Play Core's factory uses.
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
