/*
 * Shows a web page in a full-screen dialog over an activity and keeps the current dialog in the
 * static current field. Show loads the native library if it is not loaded yet. It then switches to
 * the UI thread, dismisses any previous dialog, stores the bar and close-URL settings in static
 * fields, and builds a new dialog whose constructor reads them. Hide, the close button, the back
 * button when there is no history, and navigation to the close URL all go through Hide, which
 * dismisses the current dialog and clears current. Because the settings are static and read during
 * construction, they must be set before a dialog is built, as Show does.
 */
package com.evvofen.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

public class DagorWebView extends Dialog {
    /**
     * Holds the dialog last created by Show; Hide sets it back to null, and every static method
     * reaches the dialog through getInstance.
     */
    static public DagorWebView current = null;
    /**
     * Read only in the constructor, so changing it has no effect on a dialog that is already open.
     */
    static public boolean barVisible = false;
    /**
     * Read on every navigation by the WebViewClient, so a change also applies to an open dialog;
     * an empty value turns the close check off.
     */
    static public String closeUrl = "";

    /**
     * Set true only after System.loadLibrary succeeds; while it stays false, each Show call tries
     * to load the library again.
     */
    static public boolean libraryLoaded = false;
    static private final String logTag = "WV";

    static public DagorWebView getInstance() {
        return DagorWebView.current;
    }

    static public void setInstance(DagorWebView webView) {
        DagorWebView.current = webView;
    }

    static public String getCloseUrl() {
        return DagorWebView.closeUrl;
    }

    /**
     * Can be called from any thread: the work is posted to the activity's UI thread, and the
     * instance is checked again there because it may have been cleared between the post and the
     * run.
     */
    static public void Hide() {
        if (getInstance() == null) // do nothing
            return;
        Activity activity = (Activity) getInstance().context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (getInstance() != null) {
                    // The page is replaced with an empty URL and loading is stopped before the
                    // dismiss, so the old page does not keep loading after the dialog goes away.
                    getInstance().webView.loadUrl("");
                    getInstance().webView.stopLoading();
                    getInstance().dismiss();
                    setInstance(null);
                }
            }
        });
    }

    /**
     * Returns false when there is no current dialog, and otherwise whether that dialog is still
     * showing.
     */
    static public boolean IsShown()
    {
        return getInstance() != null ? getInstance().isShowing() : false;
    }

    static public void SetOnCloseUrl(String closeUrlLocal) {
        // Null and empty are both stored as the empty string, so this setter never leaves closeUrl
        // null.
        if (closeUrlLocal == null || "".equals(closeUrlLocal)) {
            DagorWebView.closeUrl = "";
        } else {
            DagorWebView.closeUrl = closeUrlLocal;
        }
    }

    static public void SetVisibleBar(boolean visibleBar) {
        DagorWebView.barVisible = visibleBar;
    }

    /**
     * A non-null libraryName is loaded as given. With null, the name comes from the activity's
     * meta-data: lib_name first, then func_name if present, otherwise the activity's simple class
     * name. Example: lib_name "game" and no func_name loads "game". A failure is only logged and
     * libraryLoaded stays false.
     */
    static public void loadNativeLibrary(Activity mainActivity, String libraryName) {
        String libName = libraryName;
        if (libName == null) {
            try {
                ActivityInfo ai = mainActivity.getPackageManager().getActivityInfo(mainActivity.getIntent().getComponent(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    libName = ai.metaData.getString("android.app.lib_name");
                    if (libName == null)
                        libName = libraryName;

                    // When present, func_name replaces the lib_name value.
                    String funcName = ai.metaData.getString("android.app.func_name");
                    if (funcName != null)
                        libName = funcName;
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            }

            // This fallback covers an activity that cannot be found and meta-data that has no
            // name.
            if (libName == null)
                libName = mainActivity.getClass().getSimpleName();
        }

        try {
            // The platform maps the bare name to the shared-library file, for example
            // lib<name>.so.
            System.loadLibrary(libName);
            libraryLoaded = true;
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Log.d(logTag, "Native library " + libName + " loading failed!");
        }
    }

    static public void Show(final Activity activity, final String url, final boolean visibleBar, final String closeUrl) {
        if (!libraryLoaded) {
            loadNativeLibrary(activity, null);
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Any previous dialog is dismissed and cleared first, so only the new one is
                // current.
                if (getInstance() != null) {
                    getInstance().dismiss();
                    setInstance(null);
                }
                // Exceptions here are swallowed. If show() throws, current still holds the dialog
                // that was created but never shown.
                try {
                    // Both settings are stored before construction because the constructor reads
                    // barVisible.
                    DagorWebView.SetVisibleBar(visibleBar);
                    DagorWebView.SetOnCloseUrl(closeUrl);
                    setInstance(new DagorWebView(activity, url));
                    getInstance().show();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Returns 0 when the drawable name is unknown, because getIdentifier returns 0 then, or when
     * the lookup throws.
     */
    static public int getDrawableId(Context context, String itemId) {
        try {
            String pkgName = context.getApplicationContext().getPackageName();
            Resources resources = context.getPackageManager().getResourcesForApplication(pkgName);
            return resources.getIdentifier(itemId, "drawable", pkgName);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Hide casts this to Activity, so the dialog must be built with an activity context.
     */
    public Context context = null;

    public ImageButton closeButton = null;

    public ImageButton refreshButton = null;

    public ImageButton backButton = null;

    public WebView webView = null;

    public Window window = null;

    /**
     * Builds a vertical layout with the optional top bar first and the WebView below it, then
     * starts loading url before the dialog is shown.
     */
    public DagorWebView(Context context, String url) {
        super(context);
        this.context = context;
        this.window = this.getWindow();
        // requestFeature has to come before setContentView, which runs at the end of this
        // constructor; Android throws if the order is reversed.
        this.window.requestFeature(Window.FEATURE_NO_TITLE);
        this.window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Optional top bar with back, refresh and close buttons.
        LinearLayout topbar = null;
        if (barVisible) {
            topbar = new LinearLayout(context);
            topbar.setOrientation(LinearLayout.HORIZONTAL);
            topbar.setBackgroundColor(Color.BLACK);
            LinearLayout.LayoutParams topbarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topbar.setLayoutParams(topbarLayoutParams);

            closeButton = new ImageButton(context);
            refreshButton = new ImageButton(context);
            backButton = new ImageButton(context);
            Space middleSpace = new Space(context);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Hide();
                }
            });
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.reload();
                    }
                }
            });
            // Steps back through the page history when there is any, and otherwise closes the
            // dialog.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            Hide();
                        }
                    }
                }
            });

            closeButton.setImageResource(getDrawableId(context, "embed_close"));
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            refreshButton.setImageResource(getDrawableId(context, "embed_refresh"));
            refreshButton.setBackgroundColor(Color.TRANSPARENT);
            refreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            backButton.setImageResource(getDrawableId(context, "embed_back"));
            backButton.setBackgroundColor(Color.TRANSPARENT);
            backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Converts 40 dp to pixels, rounded to the nearest pixel. Example: density 2.75 gives
            // 40 * 2.75 + 0.5 = 110.5, which truncates to 110.
            final int size = (int) (40 * getContext().getResources().getDisplayMetrics().density + 0.5f);

            // All three buttons share this one params object, so each height or width assignment
            // below resizes every button to size.
            LinearLayout.LayoutParams topbarItemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeButton.setLayoutParams(topbarItemLayoutParams);
            closeButton.getLayoutParams().height = size;
            closeButton.getLayoutParams().width = size;
            closeButton.requestLayout();

            refreshButton.setLayoutParams(topbarItemLayoutParams);
            refreshButton.getLayoutParams().height = size;
            refreshButton.getLayoutParams().width = size;
            refreshButton.requestLayout();

            backButton.setLayoutParams(topbarItemLayoutParams);
            backButton.getLayoutParams().height = size;
            backButton.getLayoutParams().width = size;
            backButton.requestLayout();

            LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Weight 1 lets the spacer take all the remaining width. This keeps back and refresh
            // on the left and pushes close to the right end.
            spaceLayoutParams.weight = 1;
            middleSpace.setLayoutParams(spaceLayoutParams);

            topbar.addView(backButton);
            topbar.addView(refreshButton);
            topbar.addView(middleSpace);
            topbar.addView(closeButton);
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (topbar != null)
            content.addView(topbar);


        webView = new WebView(context);
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        content.addView(webView);

        // JavaScript is enabled. Initial scale 1, overview mode and a wide viewport together let a
        // wide page zoom out to fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (getCloseUrl() != null && !getCloseUrl().equals("")) {
                    if (request.getUrl().toString().equals(getCloseUrl())) {
                        Hide();
                        return true;
                    }
                }
                return false;
            }
        });

        webView.loadUrl(url);
        webView.setBackgroundColor(Color.TRANSPARENT);

        setContentView(content);

        // Set after setContentView so the dialog window fills the screen instead of wrapping its
        // content.
        this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While there is history, a back press navigates within the page once, on its key-down.
        // Otherwise the event falls through to the default handling, which ends in onBackPressed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // The gamepad's L1 button gets the same history handling as back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reached when the page has no history. The page is cleared and the dialog is dismissed by the
     * default handling, but current is not cleared, so getInstance still returns this dialog while
     * IsShown reports false.
     */
    @Override
    public void onBackPressed() {
        this.webView.loadUrl("");
        this.webView.stopLoading();
        super.onBackPressed();
    }
}
