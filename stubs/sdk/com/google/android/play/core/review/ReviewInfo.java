// Stand-in for Play in-app review's grant to show the review flow (see ReviewManagerFactory).
package com.google.android.play.core.review;

public class ReviewInfo {
}
