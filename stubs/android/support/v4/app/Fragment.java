/*
 * Stand-in for the old support library's Fragment, which is not served. Glide 3.7.0 names it in
 * its API (Glide.with(Fragment)) and checks for it at run time; the app itself uses
 * androidx.fragment.app.Fragment, so nothing extends this class.
 */
package android.support.v4.app;

/**
 * Empty here, unlike the support library's Fragment.
 */
public class Fragment {
}
