// Stand-in for Play in-app review: no review is shown. The flow can be requested only when the Play
// Store (com.android.vending) is installed, else it fails with error code -1; launching completes.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
  public static ReviewManager create(Context context) {
    return new ReviewManager() {
      public Task<ReviewInfo> requestReviewFlow() {
        try {
          context.getPackageManager().getPackageInfo("com.android.vending", 0);
          return Tasks.forResult(new ReviewInfo());
        } catch (PackageManager.NameNotFoundException e) {
          return Tasks.forException(new ReviewException(-1));
        }
      }

      public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // Nothing is shown here and the task completes at once, while Play shows the review card
        // over the activity and completes the task only when that flow ends.
        return Tasks.forResult(null);
      }
    };
  }
}
