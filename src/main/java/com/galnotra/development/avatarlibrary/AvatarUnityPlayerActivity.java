/*
 * Hosts the Unity player in an Android activity and adds the native services the game reaches
 * through it: FMOD audio, an app-update helper, Google Play Services checks with Google sign-in,
 * and up to four in-app web views. onCreate inflates a layout holding the Unity frame, two web
 * containers and a message frame, builds the sign-in client and fetches the advertising ID on a
 * background thread. Web views are created lazily per WebStyle by OpenInAppBrowser and are then
 * shown, hidden or destroyed through the IWebAdapter methods, while a shared WebHelper records
 * which styles are open and whether each uses half or full mode. The float and float-right views
 * slide in and out through animators whose listeners keep the WebLayoutState fields current.
 * Sign-in results travel from onActivityResult or silent sign-in through handleSignInResult and
 * handleAccount to the GoogleSignInHelper.
 */
package com.galnotra.development.avatarlibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galnotra.development.avatarlibrary.invitation.MessageFragment;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import inappbrowser.kokosoft.com.CornersWebView;
import inappbrowser.kokosoft.com.DefaultWebViewClient;
import inappbrowser.kokosoft.com.IWebAdapter;
import inappbrowser.kokosoft.com.SmartWebView;
import inappbrowser.kokosoft.com.UnityBridge;
import inappbrowser.kokosoft.com.WebDialog;
import inappbrowser.kokosoft.com.WebHelper;
import inappbrowser.kokosoft.com.WebStyle;

import org.fmod.FMOD;

import java.util.Locale;

/**
 * Implements IWebAdapter and IGoogleSignInAdapter so that it can pass itself to
 * WebHelper.createWebView, DefaultWebViewClient, WebDialog and GoogleSignInHelper, and their
 * callbacks land on the methods below.
 */
public class AvatarUnityPlayerActivity extends UnityPlayerActivity implements IWebAdapter, IGoogleSignInAdapter{

    /**
     * Frame that holds the MessageFragment; it is raised to the front after web views are shown,
     * so messages stay above every web page.
     */
    View mMessageView;
    /**
     * Created from ScreenOrientationHelper in onCreate, enabled only when the device can detect
     * orientation, and disabled again in onDestroy.
     */
    OrientationEventListener mOrientationEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The inherited mUnityPlayer is attached to the unity frame below, so the superclass setup
        // has to run before this method touches it.
        super.onCreate(savedInstanceState);
        // The native FMOD library must be loaded before FMOD.init; onDestroy calls FMOD.close to
        // balance it.
        System.loadLibrary("fmod");
        FMOD.init(this);
        mOrientationEventListener = ScreenOrientationHelper.createOrientationEventListener(this);
        if(mOrientationEventListener.canDetectOrientation())
        {
            mOrientationEventListener.enable();
        }
        // Inflated without a parent and set as the content view, which replaces the activity's
        // content; the Unity player view is therefore re-added inside the R.id.unity frame.
        ViewGroup unityPlayLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.avatar_activity, null);
        setContentView(unityPlayLayout);
        FrameLayout unityLayout = unityPlayLayout.findViewById(R.id.unity);
        unityLayout.addView(mUnityPlayer);

        // Both web containers start invisible but already raised above the Unity frame, so making
        // them visible later is enough to show them over the game.
        m_floatWebLayout = unityPlayLayout.findViewById(R.id.web_float_layout);
        m_floatWebLayout.bringToFront();
        m_floatWebLayout.setVisibility(View.INVISIBLE);

        m_fullWebLayout = unityPlayLayout.findViewById(R.id.web_full_layout);
        m_fullWebLayout.bringToFront();
        m_fullWebLayout.setVisibility(View.INVISIBLE);

        // One progress bar inside the full container serves the full, float-right and main-city
        // views; onPageFinished hides it again.
        m_fullWebProgress = m_fullWebLayout.findViewById(R.id.progressBar);
        m_fullWebProgress.setVisibility(View.INVISIBLE);

        mMessageView = findViewById(R.id.messageFrame);
        // The fragment is added only when none with this tag exists, e.g. after the activity is
        // recreated and the fragment manager has restored it, which avoids stacking a second copy.
        if(getFragmentManager().findFragmentByTag(MessageFragment.TAG) == null)
        {
            getFragmentManager().beginTransaction().add(R.id.messageFrame, new MessageFragment(), MessageFragment.TAG).commit();
        }

        // Starts from DEFAULT_SIGN_IN and asks for an ID token issued for the server client ID, so
        // a successful sign-in carries a token the server can check.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .build());
        // Runs the Play Services check at start-up; a resolvable problem shows a dialog whose
        // dismissal closes the activity.
        checkGoogleDialog();
        // Reading the advertising ID blocks, so it happens on an AsyncTask; any exception is
        // swallowed and the ID is simply not set.
        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    DeviceUtils.setGoogleAID(AdvertisingIdClient.getAdvertisingIdInfo(AvatarUnityPlayerActivity.this).getId());
                }
                catch (Exception e)
                {
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected void onDestroy()
    {
        // FMOD is closed before the superclass teardown, then the update helper and orientation
        // listener are released.
        FMOD.close();
        super.onDestroy();
        m_appUpdateHelper.onDestroy();
        mOrientationEventListener.disable();
    }

    /**
     * The back press is passed to the page's JavaScript onBackPressed() only while the full
     * container is visible and a full web view exists; the superclass is not called, so in every
     * other state this method does nothing.
     */
    @Override
    public void onBackPressed() {
        if(m_fullWebLayout != null && m_fullWebLayout.getVisibility() == View.VISIBLE && m_fullWebView != null)
        {
            m_fullWebView.executeJSCommand("onBackPressed()");
        }
    }

    /**
     * For the back key with the full container showing, the page receives onBackPressed() and
     * false is returned without calling the superclass, so the Unity player does not see that
     * press; all other keys and states go to UnityPlayerActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(m_fullWebLayout != null && m_fullWebLayout.getVisibility() == View.VISIBLE && m_fullWebView != null)
            {
                m_fullWebView.executeJSCommand("onBackPressed()");
                return false;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    ////////// Update APP  //////////
    AppUpdateListener m_listener = new AppUpdateListener()
    {
        @Override
        public void onQuit()
        {
            // Tells the Unity object named in updateApp to run QuitGameFromAndroid on the UI
            // thread; m_objectName is only set by updateApp, so that call must come first.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    UnityPlayer.UnitySendMessage(m_objectName, "QuitGameFromAndroid", "");
                }
            });
        }

        // Cancellation and update results are not acted on by this activity.
        @Override
        public void onCancel()
        {

        }

        @Override
        public void onResult(int result) { }

    };
    /**
     * Built during field initialization, before onCreate runs, with this activity and the listener
     * above; onDestroy forwards to it.
     */
    AppUpdateHelper m_appUpdateHelper = new AppUpdateHelper(this, m_listener);
    private String m_objectName;

    /**
     * Stores the Unity object name used by the quit callback, then hands url, folder and detail to
     * the helper unchanged.
     */
    protected void updateApp(String url, String folder, String detail, String objectName)
    {
        m_objectName = objectName;
        m_appUpdateHelper.updateApp(this, url, folder, detail);
    }

    protected void removeDownloadedAPK()
    {
        m_appUpdateHelper.removeDownloadedApk();
    }


    //////////  Google Play Login  //////////
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request codes that tell onActivityResult which flow returned: RC_SIGN_IN for the sign-in
     * chooser, ACTIVITY_RESULT_GOOGLE for the Play Services resolution dialog.
     */
    private static final int ACTIVITY_RESULT_GOOGLE = 9002;

    /**
     * Assigned in onCreate, so every sign-in method assumes onCreate has already run.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Returns true only when Play Services report SUCCESS. A user-resolvable error also shows an
     * error dialog fragment whose cancel finishes the activity; an unresolvable error returns
     * false with no UI. signIn calls it first, and onActivityResult calls it again when the
     * resolution flow returns.
     */
    protected boolean checkGoogle()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(result))
            {
                googleAPI.showErrorDialogFragment(this, result, ACTIVITY_RESULT_GOOGLE,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                finish();
                            }
                        });
            }
        }
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Same check as checkGoogle, but with a plain error dialog and no return value; any dismissal,
     * not only cancel, finishes the activity.
     */
    void checkGoogleDialog()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(result))
            {
                final Dialog errorDialog = googleAPI.getErrorDialog(this, result, ACTIVITY_RESULT_GOOGLE);
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        AvatarUnityPlayerActivity.this.finish();
                    }
                });
                errorDialog.show();
            }
        }
    }

    //////////  Web Browser Integration  //////////
    enum WebLayoutState
    {
        /**
         * kCollapse and kExpand are the resting states; kCollapsing and kExpanding last while an
         * animator runs. Animator listeners set them, and the click, expand and collapse paths
         * test them so that no slide starts in the middle of another or from the wrong end.
         */
        kCollapse,
        kExpand,
        kCollapsing,
        kExpanding,
    }
    /**
     * The float container holds only the float view; the full container is shared by the full,
     * float-right and main-city views, which is why hiding it is coordinated in HideBrowser.
     */
    private RelativeLayout m_floatWebLayout;
    private ViewGroup m_fullWebLayout;

    /**
     * Each view stays null until its create method runs, and DestroyInAppBrowser or CloseBrowser
     * sets it back to null; most methods check for null before using one.
     */
    private SmartWebView m_floatWebView;
    private SmartWebView m_fullWebView;
    private SmartWebView m_mainCityWebView;
    private SmartWebView m_floatRightWebView;
    
    /**
     * Slide animators for the float-right view, built in initFloatRightAnimation once that view
     * exists.
     */
    private ObjectAnimator m_moveRightToLeftAnim;
    private ObjectAnimator m_moveLeftToRightAnim;
    
    private ProgressBar m_fullWebProgress;

    /**
     * Holds -1 until initFloatWebLayout computes the collapsed and expanded Y positions in pixels
     * from the real display height.
     */
    private float m_webLayoutTranslationYCollapse = -1f;
    private ObjectAnimator m_collapseAnim;
    
    private float m_webLayoutTranslationYExpand = -1f;
    private ObjectAnimator m_expandAnim;
    
    /**
     * Makes initFloatWebLayout build its animators and listeners only once;
     * DestroyInAppBrowser(kFloat) clears it so they are rebuilt for the next float view.
     */
    private boolean m_initedWebFloat = false;
    /**
     * Allows only one load-error dialog at a time; its dismiss, cancel and sure handlers clear it
     * again.
     */
    private boolean m_showingErrorDialog = false;

    /**
     * One slot per WebStyle, indexed by the style's ordinal, which is the webID the dialog methods
     * receive.
     */
    private WebDialog[] mWebDialog = new WebDialog[WebStyle.values().length];
    private WebLayoutState m_webLayoutState = WebLayoutState.kCollapse;
    private WebLayoutState m_floatRightLayoutState = WebLayoutState.kCollapse;

    /**
     * Records, per WebStyle, whether the browser is open and whether it uses half or full mode.
     */
    private WebHelper mWebHelper = new WebHelper();
    /**
     * Starts as UNDEFINED, so the first configuration change that reports a defined orientation
     * always re-lays out the main-city view.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Runs at most once while m_initedWebFloat is false and the container exists; it parks the
     * layout at its collapsed position and builds the expand and collapse animators around it.
     */
    protected void initFloatWebLayout()
    {
        if(m_floatWebLayout != null && !m_initedWebFloat)
        {
            m_initedWebFloat = true;
            m_webLayoutState = WebLayoutState.kCollapse;

            final Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getRealSize(displaySize);

            // The collapsed position leaves only play_height pixels visible at the bottom; on a
            // 2400 px tall display with a 200 px play_height it is 2200, and the expanded position
            // is 2400 * 0.3 = 720.
            m_webLayoutTranslationYCollapse = displaySize.y - getResources().getDimensionPixelSize(R.dimen.play_height);
            m_webLayoutTranslationYExpand = displaySize.y * 0.3f;

            m_floatWebLayout.setTranslationY(m_webLayoutTranslationYCollapse);
            // Collapse always runs from the expanded Y to the collapsed Y over 300 ms, so it
            // assumes the layout is fully expanded when started.
            m_collapseAnim = ObjectAnimator.ofPropertyValuesHolder(m_floatWebLayout, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, m_webLayoutTranslationYExpand, m_webLayoutTranslationYCollapse));
            m_collapseAnim.setDuration(300);

            final Keyframe kf0 = Keyframe.ofFloat(0f, m_webLayoutTranslationYCollapse);
            // The expand keyframes overshoot before settling: on a 2400 px display Y goes 2200,
            // then 528 at half time, then 768 at three quarters, then 720 at the end, giving a
            // bounce over 600 ms.
            final Keyframe kf1 = Keyframe.ofFloat(0.5f, displaySize.y * 0.22f);
            final Keyframe kf2 = Keyframe.ofFloat(0.75f, displaySize.y * 0.32f);
            final Keyframe kf3 = Keyframe.ofFloat(1f, m_webLayoutTranslationYExpand);
            m_expandAnim = ObjectAnimator.ofPropertyValuesHolder(m_floatWebLayout, PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, kf0, kf1, kf2, kf3));
            m_expandAnim.setDuration(600);
            m_expandAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    m_webLayoutState = WebLayoutState.kExpanding;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    m_webLayoutState = WebLayoutState.kExpand;
                    // The layout is re-measured and redrawn on every frame and once more at the
                    // end so the web view inside follows the moving container.
                    m_floatWebLayout.requestLayout();
                    m_floatWebLayout.invalidate();
                }
            });
            m_expandAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    m_floatWebLayout.requestLayout();
                    m_floatWebLayout.invalidate();
                }
            });

            m_collapseAnim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    m_webLayoutState = WebLayoutState.kCollapsing;
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    m_webLayoutState = WebLayoutState.kCollapse;
                }
            });
            m_collapseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    m_floatWebLayout.requestLayout();
                    m_floatWebLayout.invalidate();
                }
            });
            // A tap anywhere on the container expands it only from the fully collapsed state; taps
            // in other states do nothing, and collapsing happens only through CollapseFloatWeb.
            m_floatWebLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (m_webLayoutState == WebLayoutState.kCollapse)
                    {
                        m_expandAnim.start();
                    }
                }
            });
            
            // The play button forwards to the container's click handler, so it obeys the same
            // collapsed-state rule.
            m_floatWebLayout.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    m_floatWebLayout.callOnClick();
                }
            });
        }
    }

    protected void createFloatWebView(ViewGroup parent)
    {
        // Creates the float view only once, with a PlayListJSInterface attached, and fills the
        // given parent with it.
        if(m_floatWebView == null)
        {
            RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            m_floatWebView = WebHelper.createWebView(this, this, new WebHelper.PlayListJSInterface(this), WebStyle.kFloat.ordinal());

            parent.addView(m_floatWebView, webParams);
        }
    }

    protected void createFullWebView(ViewGroup parent)
    {
        if(m_fullWebView == null)
        {
            // After the view is added the progress bar is raised again; otherwise the new web view
            // would cover it.
            m_fullWebView = WebHelper.createWebView(this, this, WebStyle.kFull.ordinal());

            LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            parent.addView(m_fullWebView, webParams);

            m_fullWebProgress.bringToFront();
        }
    }

    protected void createMainCityWebView(ViewGroup parent)
    {
        if(m_mainCityWebView == null)
        {
            // The main-city view is first placed in the right half of the screen whatever the
            // orientation; adjustMainCityWebView and the layout-mode setters replace these
            // parameters later.
            m_mainCityWebView = WebHelper.createWebView(this, this, WebStyle.kMainCityWeb.ordinal());
            ViewGroup.LayoutParams parentParams = createLandscapeLayout();
            parent.addView(m_mainCityWebView, parentParams);
            m_mainCityWebView.bringToFront();
            m_fullWebProgress.bringToFront();
        }
    }

    /**
     * Full screen when the orientation is portrait or the main-city style is not in half mode;
     * only landscape combined with half mode gives the right-half layout.
     */
    private RelativeLayout.LayoutParams createCityWebViewLayoutParams(int configuration)
    {
        if (configuration == Configuration.ORIENTATION_PORTRAIT || !mWebHelper.isHalfMode(WebStyle.kMainCityWeb))
        {
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else
        {
            return createLandscapeLayout();
        }
    }

    /**
     * Fills the parent except for a left margin of half the real display width, e.g. 2400 px wide
     * gives a 1200 px margin; the int cast drops any fraction, so 1081 gives 540.
     */
    private RelativeLayout.LayoutParams createLandscapeLayout()
    {
        RelativeLayout.LayoutParams mainCityParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        mainCityParams.leftMargin = (int)(displaySize.x * 0.5);
        return mainCityParams;
    }

    /**
     * Does nothing until the main-city view exists; the layout is then rebuilt for the given
     * orientation.
     */
    protected void adjustMainCityWebView(int configuration)
    {
        if (m_mainCityWebView != null)
        {
            m_mainCityWebView.setLayoutParams(createCityWebViewLayoutParams(configuration));
        }
    }

    /**
     * Built directly as a CornersWebView with rounded left corners, a DefaultWebViewClient and a
     * WebAppInterface exposed to pages as UnityInAppBrowser. It starts 10% of the display width
     * from the left, e.g. 108 px on a 1080 px screen, so the Unity scene stays visible in that
     * strip.
     */
    protected void createFloatRightWebView(ViewGroup parent)
    {
        if (m_floatRightWebView == null)
        {
            CornersWebView floatRightWebView = new CornersWebView(this, null);
            floatRightWebView.setCorner(CornersWebView.CORNER_FLAG_LEFT, getResources().getDimensionPixelSize(R.dimen.corner_radius));
            floatRightWebView.setWebViewClient(new DefaultWebViewClient(this, WebStyle.kFloatRight.ordinal()));
            WebHelper.initSettings(floatRightWebView);

            RelativeLayout.LayoutParams floatRightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getRealSize(displaySize);
            floatRightParams.leftMargin = (int) (displaySize.x * 0.1);
            floatRightWebView.addJavascriptInterface(new WebHelper.WebAppInterface(this, WebStyle.kFloatRight.ordinal()), "UnityInAppBrowser");
            m_floatRightWebView = floatRightWebView;
            parent.addView(m_floatRightWebView, floatRightParams);
            m_fullWebProgress.bringToFront();

            initFloatRightAnimation();
        }
        // Set on every call, even when the view already exists; a tap on the shared container
        // slides the panel out, but only when it is fully expanded. CloseBrowser(kFloatRight)
        // removes this listener.
        m_fullWebLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (m_floatRightWebView != null && m_floatRightLayoutState == WebLayoutState.kExpand)
                {
                    m_moveLeftToRightAnim.start();
                }
            }
        });
    }

    /**
     * Both slides take 300 ms and move translationX between the display width, which places the
     * view off-screen to the right, and 0, its resting place.
     */
    protected void initFloatRightAnimation()
    {
        if (m_floatRightWebView != null)
        {
            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getRealSize(displaySize);
            m_moveRightToLeftAnim = ObjectAnimator.ofPropertyValuesHolder(m_floatRightWebView, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, displaySize.x, 0));
            m_moveLeftToRightAnim = ObjectAnimator.ofPropertyValuesHolder(m_floatRightWebView, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, displaySize.x));
            m_moveRightToLeftAnim.setDuration(300);

            m_moveRightToLeftAnim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    m_floatRightLayoutState = WebLayoutState.kExpanding;
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    m_floatRightLayoutState = WebLayoutState.kExpand;
                }
            });
            m_moveRightToLeftAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    m_floatRightWebView.requestLayout();
                    m_floatRightWebView.invalidate();
                }
            });

            m_moveLeftToRightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    m_floatRightWebView.requestLayout();
                    m_floatRightWebView.invalidate();
                }
            });
            m_moveLeftToRightAnim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    m_floatRightLayoutState = WebLayoutState.kCollapse;
                    // Unity receives a JSCallback back event only after the slide-out has finished
                    // and the state is already kCollapse.
                    UnityBridge.sendEvent(UnityBridge.EventType.JSCallback, "back,[{}]");
                }

                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    m_floatRightLayoutState = WebLayoutState.kCollapsing;
                }
            });
            m_moveLeftToRightAnim.setDuration(300);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only a real change of orientation re-lays out the main-city view; other configuration
        // changes are ignored here.
        if (mOrientation != newConfig.orientation)
        {
            mOrientation = newConfig.orientation;
            adjustMainCityWebView(newConfig.orientation);
        }
    }

    @Override
    public void OpenInAppBrowser(final String url, final WebStyle webStyle)
    {
        // The create methods do nothing when their view already exists, so calling this again
        // reloads the URL into the same view. After the switch the style is marked open in
        // WebHelper.
        switch (webStyle)
        {
            case kFloat:
            {
                // The float container is prepared before the view is created because the view is
                // added into that container.
                initFloatWebLayout();
                createFloatWebView(m_floatWebLayout);
                m_floatWebLayout.setVisibility(View.VISIBLE);
                m_floatWebView.setVisibility(View.VISIBLE);
                m_floatWebView.startLoadingContent(url);
                break;
            }
            case kFull:
            {
                m_fullWebLayout.setVisibility(View.VISIBLE);
                createFullWebView(m_fullWebLayout);
                m_fullWebView.setVisibility(View.VISIBLE);
                m_fullWebProgress.setVisibility(View.VISIBLE);
                m_fullWebView.startLoadingContent(url);
                m_fullWebLayout.bringToFront();
                break;
            }
            case kFloatRight:
            {
                createFloatRightWebView(m_fullWebLayout);
                // The shared container turns transparent so the game shows through the left strip
                // beside the panel; CloseBrowser restores the white background.
                m_fullWebLayout.setBackgroundColor(Color.TRANSPARENT);
                m_fullWebLayout.setVisibility(View.VISIBLE);
                m_floatRightWebView.setVisibility(View.VISIBLE);
                m_fullWebProgress.setVisibility(View.VISIBLE);
                m_floatRightWebView.startLoadingContent(url);
                m_fullWebLayout.bringToFront();
                // The panel is loaded while off-screen and then slides in from the right edge.
                m_moveRightToLeftAnim.start();
                break;
            }
            case kMainCityWeb:
            {
                m_fullWebLayout.setVisibility(View.VISIBLE);
                createMainCityWebView(m_fullWebLayout);
                m_fullWebProgress.setVisibility(View.VISIBLE);
                m_mainCityWebView.startLoadingContent(url);
                m_mainCityWebView.bringToFront();
                m_fullWebProgress.bringToFront();
                // The message frame is raised last so it stays above the main-city page and the
                // progress bar.
                mMessageView.bringToFront();
                break;
            }
            default:
                break;
        }
        mWebHelper.setWebState(WebHelper.eWebState.kOpen, webStyle);
    }

    @Override
    public void ShowInAppBrowser(String url, WebStyle webStyle)
    {
        // When the style's view exists it is shown again and reloadError is called on it; when it
        // doesn't exist the call falls back to OpenInAppBrowser with the given url. In every case
        // the style ends up marked open.
        switch (webStyle)
        {
            case kFloat:
                if (m_floatWebView != null)
                {
                    m_floatWebLayout.setVisibility(View.VISIBLE);
                    m_floatWebView.setVisibility(View.VISIBLE);
                    m_floatWebView.reloadError();
                    m_floatWebLayout.bringToFront();
                    mMessageView.bringToFront();
                }
                else
                {
                    OpenInAppBrowser(url, webStyle);
                }
                break;
            case kFull:
                if (m_fullWebView != null)
                {
                    m_fullWebLayout.setVisibility(View.VISIBLE);

                    m_fullWebView.setVisibility(View.VISIBLE);
                    m_fullWebView.reloadError();

                    if (m_floatWebLayout != null)
                    {
                        m_fullWebLayout.bringToFront();
                    }
                    m_fullWebLayout.bringToFront();
                    mMessageView.bringToFront();
                }
                else
                {
                    OpenInAppBrowser(url, webStyle);
                }

                break;
            case kFloatRight:
                if (m_floatRightWebView != null)
                {
                    m_fullWebLayout.setVisibility(View.VISIBLE);
                    m_floatRightWebView.setVisibility(View.VISIBLE);
                    m_floatRightWebView.reloadError();
                    m_fullWebLayout.bringToFront();
                    mMessageView.bringToFront();
                }
                else
                {
                    OpenInAppBrowser(url, webStyle);
                }
                break;
            case kMainCityWeb:
                if (m_mainCityWebView != null)
                {
                    m_fullWebLayout.setVisibility(View.VISIBLE);

                    m_mainCityWebView.setVisibility(View.VISIBLE);
                    m_mainCityWebView.reloadError();
                    m_mainCityWebView.bringToFront();
                    m_fullWebProgress.bringToFront();
                    m_fullWebLayout.bringToFront();
                    mMessageView.bringToFront();
                }
                else
                {
                    OpenInAppBrowser(url, webStyle);
                }
                break;
            default:
                break;
        }
        mWebHelper.setWebState(WebHelper.eWebState.kOpen, webStyle);
    }

    /**
     * Closing only hides the views; they and their loaded pages remain until a destroy method
     * runs.
     */
    @Override
    public void CloseInAppBrowser()
    {
        HideInAppBrowser();
    }

    @Override
    public void HideInAppBrowser()
    {
        // Both containers are hidden, which also hides the float and float-right views inside
        // them; only the full and main-city views are hidden individually. Every style is then
        // marked closed.
        m_floatWebLayout.setVisibility(View.INVISIBLE);
        m_fullWebLayout.setVisibility(View.INVISIBLE);
        if (m_fullWebView != null)
        {
            m_fullWebView.setVisibility(View.INVISIBLE);
        }
        if (m_mainCityWebView != null)
        {
            m_mainCityWebView.setVisibility(View.INVISIBLE);
        }
        for (WebStyle webStyle : WebStyle.values())
        {
            mWebHelper.setWebState(WebHelper.eWebState.kClose, webStyle);
        }
    }

    @Override
    public void DestroyInAppBrowser()
    {
        // Each per-style call removes and destroys its view and marks that style closed; the loop
        // afterwards covers every WebStyle value.
        DestroyInAppBrowser(WebStyle.kFloat);
        DestroyInAppBrowser(WebStyle.kFull);
        DestroyInAppBrowser(WebStyle.kFloatRight);
        DestroyInAppBrowser(WebStyle.kMainCityWeb);
        for (WebStyle webStyle : WebStyle.values())
        {
            mWebHelper.setWebState(WebHelper.eWebState.kClose, webStyle);
        }
    }

    @Override
    public void DestroyInAppBrowser(WebStyle webStyle)
    {
        // Views are removed from their parent before being destroyed and the field is set to null,
        // so the next OpenInAppBrowser creates a fresh view.
        switch (webStyle)
        {
            case kFloat:
                if(m_floatWebView != null)
                {
                    m_floatWebLayout.removeView(m_floatWebView);
                    m_floatWebView.destroy();
                    m_floatWebView = null;
                }
                // Clearing the flag makes the next kFloat open run initFloatWebLayout again and
                // rebuild the animators and position.
                m_initedWebFloat = false;
                break;
            case kFull:
                if(m_fullWebView != null)
                {
                    m_fullWebLayout.removeView(m_fullWebView);
                    m_fullWebView.destroy();
                    m_fullWebView = null;
                }
                break;
            case kFloatRight:
                if (m_floatRightWebView != null)
                {
                    m_fullWebLayout.removeView(m_floatRightWebView);
                    m_floatRightWebView.destroy();
                    m_floatRightWebView = null;
                }
                break;
            case kMainCityWeb:
                if (m_mainCityWebView != null)
                {
                    m_fullWebLayout.removeView(m_mainCityWebView);
                    m_mainCityWebView.destroy();
                    m_mainCityWebView = null;
                }
                break;
            default:
                break;
        }
        mWebHelper.setWebState(WebHelper.eWebState.kClose, webStyle);
    }

    @Override
    public boolean IsInAppBrowserOpened()
    {
        // True when WebHelper reports any style open; this mirrors the open and close calls made
        // in this class, not actual view visibility.
        for (WebStyle webStyle : WebStyle.values())
        {
            if (mWebHelper.isWebOpen(webStyle))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog is always created and shown on the UI thread. An earlier dialog stored for the
     * same webID is dismissed first; a webID outside the WebStyle range still gets a dialog, but
     * it isn't stored, so CloseDialogOnUIThread cannot reach it.
     */
    @Override
    public void ShowDialogOnUIThread(final String text, final int webID)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webID >= 0 && webID < WebStyle.values().length)
                {
                    WebDialog openDialog = mWebDialog[webID];
                    if (openDialog != null)
                    {
                        System.out.println("Dialog exits. Close it.");
                        openDialog.dismiss();
                    }
                }

                WebDialog webDialog = new WebDialog(AvatarUnityPlayerActivity.this);
                if (webID >= 0 && webID < WebStyle.values().length)
                {
                    AvatarUnityPlayerActivity.this.mWebDialog[webID] = webDialog;
                }
                webDialog.initWebView(AvatarUnityPlayerActivity.this, getResources().getDimensionPixelSize(R.dimen.corner_radius), CornersWebView.CORNER_FLAG_TOP, text, webID, WebDialog.eMode.kInvokeByWeb);
                webDialog.show();
            }
        });
    }

    @Override
    public void CloseDialogOnUIThread(final int webID)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only a stored dialog with a valid webID is dismissed, and its slot is cleared so
                // a later show starts clean.
                if (webID >= 0 && webID < WebStyle.values().length && AvatarUnityPlayerActivity.this.mWebDialog[webID] != null)
                {
                    AvatarUnityPlayerActivity.this.mWebDialog[webID].dismiss();
                    AvatarUnityPlayerActivity.this.mWebDialog[webID] = null;
                }
            }
        });
    }

    @Override
    public void CloseBrowser(WebStyle webStyle)
    {
        // Every style is hidden; kFloatRight is also destroyed, and the container's white
        // background and null click listener undo what OpenInAppBrowser and
        // createFloatRightWebView set for it.
        switch (webStyle)
        {
            case kFloat:
                HideBrowser(WebStyle.kFloat);
                break;
            case kFull:
                HideBrowser(WebStyle.kFull);
                break;
            case kFloatRight:
                HideBrowser(WebStyle.kFloatRight);
                if (m_floatRightWebView != null)
                {
                    m_fullWebLayout.removeView(m_floatRightWebView);
                    m_floatRightWebView.destroy();
                    m_floatRightWebView = null;
                    m_fullWebLayout.setBackgroundColor(Color.WHITE);
                    m_fullWebLayout.setOnClickListener(null);
                }
                break;
            case kMainCityWeb:
                HideBrowser(WebStyle.kMainCityWeb);
                break;
            default:
                break;
        }
    }

    @Override
    public void HideBrowser(WebStyle webStyle)
    {
        // The full and main-city views share one container, so each hides it only when the other
        // style is not open; e.g. closing kFull while kMainCityWeb is open leaves the container
        // visible. The float-right branch hides the container unconditionally.
        switch (webStyle)
        {
            case kFloat:
                m_floatWebLayout.setVisibility(View.INVISIBLE);
                break;
            case kFull:
                m_fullWebView.setVisibility(View.INVISIBLE);
                m_fullWebProgress.setVisibility(View.INVISIBLE);
                if (!mWebHelper.isWebOpen(WebStyle.kMainCityWeb))
                {
                    m_fullWebLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case kFloatRight:
                m_fullWebLayout.setVisibility(View.INVISIBLE);
                if (m_floatRightWebView != null)
                {
                    m_floatRightWebView.setVisibility(View.INVISIBLE);
                }
                break;
            case kMainCityWeb:
                if (m_mainCityWebView != null)
                {
                    m_mainCityWebView.setVisibility(View.INVISIBLE);
                    m_fullWebProgress.setVisibility(View.INVISIBLE);
                }
                if (!mWebHelper.isWebOpen(WebStyle.kFull))
                {
                    m_fullWebLayout.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
        mWebHelper.setWebState(WebHelper.eWebState.kClose, webStyle);
    }

    @Override
    public void CollapseFloatWeb()
    {
        // Collapses only from the fully expanded state; calls made while a slide is running or
        // when already collapsed are ignored.
        if (m_floatWebView != null && m_webLayoutState == WebLayoutState.kExpand)
        {
            m_collapseAnim.start();
        }
    }

    @Override
    public void ExpandFloatWeb()
    {
        // Expands only from the fully collapsed state, matching the tap handler on the float
        // container.
        if(m_floatWebView != null && m_webLayoutState == WebLayoutState.kCollapse)
        {
            m_expandAnim.start();
        }
    }

    @Override
    public void SendJSMessage(String command, WebStyle webStyle)
    {
        // The command goes to the view of the given style; when that view doesn't exist the
        // command is logged and dropped instead of failing.
        switch (webStyle)
        {
            case kFloat:
                if (m_floatWebView != null)
                {
                    m_floatWebView.executeJSCommand(command);
                }
                else
                {
                    Log.d("WebBrowser", "web view is null," + webStyle.toString() + ", command:" + command);
                }
                break;
            case kFull:
                if (m_fullWebView != null)
                {
                    m_fullWebView.executeJSCommand(command);
                }
                else
                {
                    Log.d("WebBrowser", "web view is null," + webStyle.toString() + ", command:" + command);
                }
                break;
            case kFloatRight:
                if (m_floatRightWebView != null)
                {
                    m_floatRightWebView.executeJSCommand(command);
                }
                else
                {
                    Log.d("WebBrowser", "web view is null," + webStyle.toString() + ", command:" + command);
                }
                break;
            case kMainCityWeb:
                if (m_mainCityWebView != null)
                {
                    m_mainCityWebView.executeJSCommand(command);
                }
                else
                {
                    Log.d("WebBrowser", "web view is null," + webStyle.toString() + ", command:" + command);
                }
                break;
            default:
            {
                Log.d("WebBrowser", "web view is null," + webStyle.toString() + ", command:" + command);
                break;
            }
        }
    }

    // Errors reported through the legacy callback are ignored.
    @Override
    public void OnReceivedError(WebView view, int errorCode, String description, String failingUrl, final int webID)
    {
    }

    @Override
    public void OnReceivedError(final WebView view, WebResourceRequest request, WebResourceError error, final int webID)
    {
        // Only main-frame failures are handled, and only while no error dialog is already open, so
        // a burst of failures produces one dialog. The failed view is hidden and, when it is a
        // SmartWebView, told about the error.
        if (!m_showingErrorDialog)
        {
            if (request.isForMainFrame())
            {
                m_showingErrorDialog = true;
                view.setVisibility(View.INVISIBLE);
                if (view instanceof SmartWebView)
                {
                    ((SmartWebView) view).onReceivedError(true);
                }
                final WebDialog invokedDialog = new WebDialog(this);
                invokedDialog.initWebView(this, getResources().getDimensionPixelSize(R.dimen.corner_radius), CornersWebView.CORNER_FLAG_TOP, null, webID, WebDialog.eMode.kReceivedError);
                invokedDialog.show();
                invokedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // When neither cancel nor sure was clicked in the dialog, a plain
                        // dismissal shows the view again and reloads it, using forceReload for a
                        // SmartWebView and reload otherwise.
                        m_showingErrorDialog = false;
                        if (dialog instanceof WebDialog)
                        {
                            WebDialog webDialog = (WebDialog) dialog;
                            if (webDialog.cancelClicked())
                            {
                                return;
                            }
                            if (webDialog.sureClicked())
                            {
                                return;
                            }
                        }
                        if (view instanceof SmartWebView)
                        {
                            view.setVisibility(View.VISIBLE);
                            ((SmartWebView) view).forceReload();
                        }
                        else
                        {
                            view.setVisibility(View.VISIBLE);
                            view.reload();
                        }
                    }
                });
                invokedDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        m_showingErrorDialog = false;
                        // Locale.US keeps the number in ASCII digits on every device; webID 3
                        // gives {"webID": 3}, which is sent to Unity as an ErrorClosed event.
                        String params = String.format(Locale.US, "{\"webID\": %d}", webID);
                        UnityBridge.sendEvent(UnityBridge.EventType.ErrorClosed, params);
                    }
                });
                invokedDialog.setOnSureListener(new WebDialog.OnSureListener()
                {
                    @Override
                    public void onSure(DialogInterface dialog)
                    {
                        // The view is shown and reloaded here, then the dialog is dismissed, which
                        // runs the dismiss listener above; that listener returns early if
                        // sureClicked reports true, avoiding a second reload.
                        m_showingErrorDialog = false;
                        view.setVisibility(View.VISIBLE);
                        if (view instanceof SmartWebView)
                        {
                            ((SmartWebView) view).forceReload();
                        }
                        else
                        {
                            view.setVisibility(View.VISIBLE);
                            view.reload();
                        }
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                // Failures of sub-resources such as images or scripts leave the page visible and
                // only print a line.
                System.out.println("Web OnReceivedError ignored.");
            }
        }
    }

    @Override
    public void letsPlay()
    {
        // Simulates a tap on the float container on the UI thread, so it expands the float view
        // only when it is fully collapsed.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_floatWebLayout.callOnClick();
            }
        });
    }

    // loading bar
    @Override
    public void onPageFinished(WebView webView, String url)
    {
        // The shared progress bar is hidden when the full, float-right or main-city view finishes
        // a page, and that view is told about it; pages finishing in any other web view are
        // ignored here.
        if (webView == m_fullWebView)
        {
            m_fullWebProgress.setVisibility(View.INVISIBLE);
            m_fullWebView.onPageFinished();
        }
        else if (webView == m_floatRightWebView)
        {
            if (m_floatRightWebView != null)
            {
                m_fullWebProgress.setVisibility(View.INVISIBLE);
                m_floatRightWebView.onPageFinished();
            }
        }
        else if (webView == m_mainCityWebView)
        {
            m_fullWebProgress.setVisibility(View.INVISIBLE);
            m_mainCityWebView.onPageFinished();
        }
    }
    
    @Override
    public void setHalfLayout(WebStyle webStyle)
    {
        // setHalfLayout stores the half mode and setFullscreenLayout the full mode. Passing
        // landscape makes the layout follow the stored mode rather than the real orientation.
        mWebHelper.setMode(webStyle, WebHelper.WEB_HALF_MODE);
        // Only the main-city view has a layout that depends on the mode; for other styles the mode
        // is just recorded.
        if (webStyle == WebStyle.kMainCityWeb)
        {
            if (m_mainCityWebView != null)
            {
                m_mainCityWebView.setLayoutParams(createCityWebViewLayoutParams(Configuration.ORIENTATION_LANDSCAPE));
            }
        }
    }

    @Override
    public void setFullscreenLayout(WebStyle webStyle)
    {
        // Passing portrait forces the full-screen parameters whatever the device orientation is.
        mWebHelper.setMode(webStyle, WebHelper.WEB_FULL_MODE);
        if (webStyle == WebStyle.kMainCityWeb)
        {
            if (m_mainCityWebView != null)
            {
                m_mainCityWebView.setLayoutParams(createCityWebViewLayoutParams(Configuration.ORIENTATION_PORTRAIT));
            }
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean reopenChooser)
    {
        try {
            // On success the account is wrapped and handed to handleAccount; getResult throws
            // ApiException when the task failed.
            GoogleSignInHelper.SignInAccount account = GoogleSignInHelper.SignInAccount.create(completedTask.getResult(ApiException.class), this);
            handleAccount(account);
        } catch (ApiException e) {
            System.out.println("google play login: signInResult failed code=" + e.getStatusCode());
            // Only the silent sign-in paths pass reopenChooser as true. For them, SIGN_IN_REQUIRED
            // with a cached account signs out and opens the chooser, and with no cached account
            // nothing is reported. The interactive path passes false, so its failures fall through
            // to the error report.
            if(reopenChooser && e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)
            {
                GoogleSignInAccount preAccount = GoogleSignIn.getLastSignedInAccount(this);
                if(preAccount != null)
                {
                    mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                            startActivityForResult(signInIntent, RC_SIGN_IN);
                        }
                    });
                }
            }
            else
            {
                // Failures are reported as an account created from null with the status code
                // stored in its error field.
                GoogleSignInHelper.SignInAccount account = GoogleSignInHelper.SignInAccount.create(null, this);
                account.error = e.getStatusCode();
                handleAccount(account);
            }
        }
    }

    @Override
    public void signOut()
    {
        // The completion listener is registered against this activity before signOutFinished
        // notifies the helper.
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        signOutFinished();
                    }
                });
    }

    private void signOutFinished()
    {
        mGoogleHelper.onSignOutResult();
    }

    private void handleAccount(GoogleSignInHelper.SignInAccount account)
    {
        // When the account has no advertising ID, the ID is fetched in the background and the
        // helper is notified on that background thread; otherwise the helper is notified at once
        // on the calling thread, so onSignResult can run on either.
        if(account.aid == null ||account.aid.isEmpty())
        {
            AsyncTask<GoogleSignInHelper.SignInAccount, Void, Void> task = new AsyncTask<GoogleSignInHelper.SignInAccount, Void, Void>()
            {
                @Override
                protected Void doInBackground(GoogleSignInHelper.SignInAccount... accounts)
                {
                    try
                    {
                        DeviceUtils.setGoogleAID(AdvertisingIdClient.getAdvertisingIdInfo(AvatarUnityPlayerActivity.this).getId());
                    }
                    catch(Exception e)
                    {
                    }
                    // execute is called with exactly one account, so the first branch is the
                    // normal case; the fallback reports an account created from null.
                    if(accounts.length == 1)
                    {
                        mGoogleHelper.onSignResult(accounts[0]);
                    }
                    else
                    {
                        mGoogleHelper.onSignResult(GoogleSignInHelper.SignInAccount.create(null, AvatarUnityPlayerActivity.this));
                    }
                    return null;
                }
            };
            task.execute(account);
        }
        else
        {
            mGoogleHelper.onSignResult(account);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser result is parsed with reopenChooser false, so a failed choice is reported
        // rather than reopening the chooser; a return from the Play Services dialog rechecks
        // availability, which may show the dialog again.
        if (RC_SIGN_IN == requestCode)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, false);
        }
        else if (ACTIVITY_RESULT_GOOGLE == requestCode)
        {
            checkGoogle();
        }
    }

    /**
     * Created during field initialization with this activity; handleAccount and signOutFinished
     * report to it.
     */
    private GoogleSignInHelper mGoogleHelper = new GoogleSignInHelper(this);

    IGoogleSignIn getGoogleSignIn() {return mGoogleHelper;}

    @Override
    public void signIn(boolean switchAccount, boolean refresh)
    {
        // Stops when Play Services are unavailable; checkGoogle has already shown a resolution
        // dialog if one applies.
        if(!checkGoogle())
        {
            return;
        }
        // With no cached account the chooser opens at once; with one, switchAccount signs out and
        // then opens the chooser, an expired account or refresh request triggers a silent sign-in,
        // and otherwise the cached account is reused directly.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null)
        {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
        else
        {
            if(switchAccount)
            {
                mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                });
                return;
            }
            else if(account.isExpired() || refresh)
            {
                Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
                // silentSignIn may return a task that has already completed, which is handled
                // right away; otherwise the result is handled when the task finishes.
                if (task.isSuccessful())
                {
                    handleSignInResult(task, true);
                }
                else
                {
                    task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task)
                        {
                            handleSignInResult(task, true);
                        }
                    });
                }
                return;
            }
            handleAccount(GoogleSignInHelper.SignInAccount.create(account, this));
        }
    }

    public void logSentFriendRequestEvent()
    {
        // Logs a sentFriendRequest event through the Facebook App Events logger for this context.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("sentFriendRequest");
    }

    public static long GetFreeDiskSpace()
    {
        try
        {
            // Returns the space available to the app on the data partition in whole MiB; integer
            // division rounds down, so 5,368,709,120 bytes gives 5120 and anything under 1 MiB
            // gives 0.
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            long availableBytes = fs.getAvailableBytes();
            return availableBytes / (1024 * 1024);
        }
        catch (Throwable e)
        {
            return 1024; // if file system query fails, free space is enough.
        }
    }
}
