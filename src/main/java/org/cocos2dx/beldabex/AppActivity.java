/*
 * Hosts the engine's GL view in an activity and connects it to the native library loaded with the
 * class and to platform services. Native code calls in to add accessibility views, fragment
 * containers and biometric prompts over the GL view, and that view work is posted to the UI
 * thread. It also calls in to share files or URLs and to launch apps through the static context
 * that onResume sets. Each permission request stores its callback, and onRequestPermissionsResult
 * routes the answer back by request code. Launch and new intents pass universal links, deep-link
 * routes and launch locations to native methods, some after fixed delays. A global layout listener
 * tracks the soft keyboard, and the screen orientation comes from the screen diagonal and manifest
 * metadata.
 */
package org.cocos2dx.beldabex;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mx.checkmate.CheckMate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import mx.welvavan.BiometricAccessImplAndroid;
import mx.welvavan.CameraAppImplAndroid;
import mx.welvavan.ContactsAccessImplAndroid;
import mx.welvavan.NotificationManagerImplAndroid;
import mx.welvavan.SpeechRecognitionImplAndroid;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity
	implements ActivityCompat.OnRequestPermissionsResultCallback
{
    static {
        // If the library fails to load, the process exits with status 1, because every native
        // method below depends on it.
        try {
            System.loadLibrary("beldabex");
        }
        catch (UnsatisfiedLinkError e) {
            System.err.println ("Native code library failed to load.\n" + e);
            System.exit(1);
        }
        
	}
	// Tag for camera image capture permission
	private static final int PERMISSION_REQUEST_CAMERA = 1337;
	// Tag for contacts permission
	private static final int PERMISSION_REQUEST_CONTACTS = 1338;
	//Tag for location permission
	private static final int PERMISSION_REQUEST_LOCATION = 1339;
	//Tag for speech recognition permission
	private static final int PERMISSION_REQUEST_SPEECH_RECOGNITION = 1340;
	// Tag for take photo permission
	public static final int PERMISSION_REQUEST_TAKE_PHOTO = 1341;
	// Tag for push notification permission
	public static final int PERMISSION_REQUEST_PUSH_NOTIFICATION = 1342;

	/**
	 * Request codes for picking and capturing images; onActivityResult forwards only these two
	 * codes to the camera app implementation.
	 */
	public static final int PICK_IMAGE = 100;
	public static final int TAKE_PICTURE = 101;

	/**
	 * Created in onCreateView. When the accessibility list is empty, updateTraversalOrder links
	 * the first view to this one.
	 */
	private Cocos2dxGLSurfaceView glSurfaceView = null;

	// Used to hold onto any incoming intent to ensure the first bit of code after
	// the latency from cocos initializations is executed only after the app has launched
	private Intent newIntent = null;

	/**
	 * Static values returned by get_latitude and get_longitude; nothing in this class assigns
	 * them.
	 */
	public static double latitude;
	public static double longitude;
	/**
	 * Set to this activity on every onResume. shareFile, shareURL, launch_app, getAppVersion,
	 * getStatusBarHeightPixels and addFragmentWithTag all read it, so they rely on onResume having
	 * run at least once.
	 */
	private static Context context;

	/**
	 * Each field holds the callback from the latest request of its kind, and
	 * onRequestPermissionsResult calls it. A newer request replaces the stored callback, so only
	 * the latest caller is told the result.
	 */
	private ContactsAccessImplAndroid.PermissionCallback mContactsPermissionCallback;
	private MXLocationManager.PermissionCallback mLocationPermissionCallback;
	private SpeechRecognitionImplAndroid.PermissionCallback mSpeechRecognitionPermissionCallback;

	/**
	 * Views in the order they were linked for focus and traversal; the last element is the tail
	 * that updateTraversalOrder chains the next view onto.
	 */
	private ArrayList<View> accessibilityViews = new ArrayList<>();
	/**
	 * Maps a fragment tag to the container view that holds that fragment. The map is created in
	 * onCreateView, so the fragment methods depend on the view having been created.
	 */
	private HashMap<String, FragmentContainer> fragmentContainerMap = null;

	/**
	 * The "route" extra from the launch intent, sent to native code about one second after
	 * onCreate.
	 */
	private String deepLinkRoute = "";
	/**
	 * Static and never cleared; every registered listener receives each intent that arrives
	 * through onNewIntent.
	 */
	private static ArrayList<IntentListener> intentListeners = new ArrayList<>();

	/**
	 * Changed only by the global layout listener, on a change between shown and hidden. While the
	 * keyboard shows, keypadLocation holds the bottom of the visible frame; otherwise it is 0.
	 */
	private boolean isKeyboardShowing = false;
	private int keypadLocation = 0;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, which
	 * is the main thread. The executor below posts biometric callbacks through it.
	 */
	private Handler handler = new Handler();
	/**
	 * The delegate is built in onCreate and attached to the root view once, on the first
	 * addAccessibilityView call.
	 */
	private boolean isAccessibilityDelegateSet = false;
	private View.AccessibilityDelegate accessibilityDelegate = null;

	/**
	 * Created once in onCreate around mFrameLayout; the keyboard handlers and onActivityResult
	 * consult it.
	 */
	private MXWebViewHelper mWebViewHelper = null;

	/**
	 * Called by onUniversalLink with the full https URI as a string.
	 */
	protected native void handleUniversalLink(String url);
	/**
	 * Runs each biometric callback by posting it to the main-thread handler, so authentication
	 * results reach the callback on the UI thread.
	 */
	private Executor executor = new Executor() {
		@Override
		public void execute(Runnable command) {
			handler.post(command);
		}
	};

	/**
	 * Set by dialogWillClose and cleared by the next onWindowFocusChanged, which is skipped as a
	 * result.
	 */
	private boolean returningFromDialog = false;
	/**
	 * Milliseconds an animated removal keeps the fragment container attached.
	 */
	private static final int removeContainerDelay = 700;

    /**
     * Ids count up from the newest listed view's id (0, 1, 2, ...), so the newest view always has
     * the highest id among those currently listed, and a removal frees no id that a listed view
     * still holds.
     */
    protected void updateTraversalOrder(View view) {
		// Example: listed views with ids 0, 1 and 2 give the new view id 3; an empty list gives id
		// 0. Any id the view already had is replaced.
		view.setId(accessibilityViews.isEmpty() ? 0 : accessibilityViews.get(accessibilityViews.size() - 1).getId() + 1);

		// Update accessibility traverstal order
		// Keep linked list in order of views added
		if (!accessibilityViews.isEmpty()) {

			// The old tail points down, right and forward to the new view, and the new view points
			// up and left back to it. The new view's own down and right point to itself, so focus
			// stops at the end of the chain.
			View prevFocusableView = accessibilityViews.get(accessibilityViews.size() - 1);

			prevFocusableView.setNextFocusDownId(view.getId());
			prevFocusableView.setNextFocusRightId(view.getId());
			prevFocusableView.setNextFocusForwardId(view.getId());

			view.setNextFocusUpId(prevFocusableView.getId());
			view.setNextFocusLeftId(prevFocusableView.getId());
			view.setNextFocusDownId(view.getId());
			view.setNextFocusRightId(view.getId());

			view.setAccessibilityTraversalAfter(prevFocusableView.getId());
			prevFocusableView.setAccessibilityTraversalBefore(view.getId());
		} else {
			// First view: every arrow direction from the GL view leads to it. Setting the GL
			// view's traversal to come after this view puts the view first in screen-reader order.
			glSurfaceView.setNextFocusDownId(view.getId());
			glSurfaceView.setNextFocusRightId(view.getId());
			glSurfaceView.setNextFocusUpId(view.getId());
			glSurfaceView.setNextFocusLeftId(view.getId());
			glSurfaceView.setAccessibilityTraversalAfter(view.getId());
		}

		// Appended last, so the next call chains onto this view.
		accessibilityViews.add(view);
	}

	public void addAccessibilityView(final View view) {

		// The root view gets the delegate only once. The delegate is built in onCreate, so this
		// method needs onCreate to have run.
		if(!isAccessibilityDelegateSet) {
			View rootView = findViewById(android.R.id.content).getRootView();
			rootView.setAccessibilityDelegate(accessibilityDelegate);
			isAccessibilityDelegateSet = true;
		}

		// Linking and adding run together in one UI-thread task, so the view has its id before it
		// enters the layout.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateTraversalOrder(view);
				mFrameLayout.addView(view);
				Log.d("Accessibility", "Adding Accessibility View Size " + accessibilityViews.size());
			}
		});
	}

	/**
	 * Finds a view already in mFrameLayout whose tag equals the boxed int, then appends it to the
	 * focus chain. If no view has that tag, nothing happens.
	 */
	public void updateNativeViewFocusOrder(final int viewTag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view =mFrameLayout.findViewWithTag(viewTag);
				if(view == null) return;

				updateTraversalOrder(view);
				Log.d("Accessibility", "Updating native view focus order");
			}
		});
	}

	protected native void markTime();

	public static boolean isShowingStatusBar() {
		return true;
	}

	/**
	 * A prompt that unlocks a key allows strong biometrics only, as only those unlock a key that
	 * requires user authentication.
	 */
	public void promptBiometric(BiometricPrompt.AuthenticationCallback authenticationCallback, Fragment fragment, boolean unlocksKey){
		// Without a fragment, no prompt is shown and the callback is never called.
		if(fragment == null){
			return;
		}
		// Unlocking a key allows only BIOMETRIC_STRONG; otherwise BIOMETRIC_WEAK, which also
		// accepts strong sensors. A negative button text is required when device credentials are
		// not among the allowed authenticators.
		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
			.setTitle("Biometric login")
			.setSubtitle("Log in using your biometric credential")
			.setNegativeButtonText("Cancel")
			.setAllowedAuthenticators(unlocksKey ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.BIOMETRIC_WEAK)
			.build();
		BiometricAccessImplAndroid.getInstance();
		// The prompt reports back through the executor, so callback methods run on the main
		// thread.
		BiometricPrompt biometricPrompt = new BiometricPrompt(
			fragment,
			executor,
			authenticationCallback
		);
		// authenticate is posted to the UI thread, so this method can be called from any thread.
		AppActivity.this.runOnUiThread(() -> biometricPrompt.authenticate(promptInfo));
	}

	/**
	 * Only listed views are removed. The neighbours' focus and traversal links are left as they
	 * were, and later ids keep their values.
	 */
	public void removeAccessibilityView(final View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!accessibilityViews.contains(view)) return;
				accessibilityViews.remove(view);
				mFrameLayout.removeView(view);
			}
		});
	}

	public void removeAllAccessibilityViews() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only AccessibilityView instances are taken out of the layout. Other listed
				// views, such as tagged views added through updateNativeViewFocusOrder, stay in
				// mFrameLayout but leave the list. After the list is cleared, the next view added
				// gets id 0 again.
				for(View view : accessibilityViews) {
					if(view instanceof AccessibilityView) {
						mFrameLayout.removeView(view);
					}
				}
				accessibilityViews.clear();
				Log.d("Accessibility", "Removing Accessibility Views");
			}
		});
	}

	/**
	 *
	 * @param filePath Path of the file to share
	 * @param extension MIME Type of the file
	 */
	public static void shareFile(String filePath, String extension) {
		// The file is copied under the same name into the app's external "tmp" directory, where
		// the FileProvider can serve it. Any copy failure is logged and ends the method without
		// sharing.
		File oldFile = new File(filePath);
		File newFile = new File(context.getExternalFilesDir("tmp"), oldFile.getName());
		// On API 26 and later, Files.copy overwrites an existing copy. Older versions copy through
		// a 1 KB buffer until read returns no more bytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				Files.copy(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
				return;
			}
		} else {
			try (InputStream in = new FileInputStream(oldFile)) {
				try (OutputStream out = new FileOutputStream(newFile)) {
					byte[] bytes = new byte[1024];
					int length;
					while ((length = in.read(bytes)) > 0) {
						out.write(bytes, 0, length);
					}
				}
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
				return;
			}
		}

		// using the FileProvider
		File imagePath = newFile.getAbsoluteFile();
		// The authority is the package name plus ".provider", which has to match a provider
		// declared for this app. Otherwise getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", imagePath);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Despite its name, the extension parameter is used as the MIME type of the shared stream.
		shareIntent.setType(extension);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		Intent chooserIntent = Intent.createChooser(shareIntent, "Share File");
		try {
			// The chooser starts from the static context; if no activity can handle it, the error
			// is logged and nothing else happens.
			context.startActivity(chooserIntent);
		} catch (ActivityNotFoundException ex) {
			Log.e("shareFile", ex.getMessage());
		}
	}

	
	public static void shareURL(String url, String subject){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// Example: subject "Docs" and url "U" send the text "Docs: U".
		sharingIntent.putExtra(Intent.EXTRA_TEXT,subject+": "+url);
		sharingIntent.setType("text/plain");
		Intent chooserIntent = Intent.createChooser(sharingIntent, null);
		context.startActivity(chooserIntent);
	}

	public static String getAppVersion() throws PackageManager.NameNotFoundException {
		// Returns versionName for this package; PackageManager throws NameNotFoundException if the
		// package is not found.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/**
	 * Used to hand up the layout id to the java side.
	 */
	protected native int getNewLayoutID();

	public void addFragmentWithTag(final Fragment fragment, final String tag, final int leftMargin, final int topMargin, final FragmentTouchCallback onTouch) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The container is registered under the tag before the fragment is added,
				// replacing any container already mapped to that tag.
				FragmentContainer container = new FragmentContainer(context, onTouch);
				AppActivity.this.fragmentContainerMap.put(tag, container);
				// The fragment manager places the fragment in the first view it finds with this
				// id, so the id from native code must not be used by another view.
				int newId = getNewLayoutID();

				container.setId(newId);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// The container fills the parent, offset only by the left and top margins.
				lp.setMargins(leftMargin, topMargin, 0, 0);
				container.setLayoutParams(lp);
				mFrameLayout.addView(container);

				// commitNow attaches the fragment before this task returns, so the next runnable
				// that looks it up by tag finds it.
				getSupportFragmentManager()
						.beginTransaction()
						.add(newId, fragment, tag)
						.commitNow();
			}
		});
	}

	public void removeFragmentWithTag(final String tag, final boolean animate) {
		// This lookup runs on the calling thread. An unknown tag returns here and leaves the
		// container map untouched.
		Fragment fragmentToBeRemoved = getSupportFragmentManager().findFragmentByTag(tag);
		if(fragmentToBeRemoved == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// The animation resources are looked up by name; getIdentifier returns 0 for a
				// missing name, which means no animation.
				if(animate) {
					transaction.setCustomAnimations(
							getResources().getIdentifier("slide_in_bottom","anim",getPackageName()),
							getResources().getIdentifier("slide_out_bottom","anim",getPackageName()));
				}
				// commit is asynchronous, unlike the commitNow calls elsewhere, so the fragment
				// leaves on a later pass of the main loop.
				transaction
						.remove(getSupportFragmentManager().findFragmentByTag(tag))
						.commit();

				// When animating, the container stays attached for removeContainerDelay ms so the
				// exit animation can play inside it. Without animation it is removed on the next
				// pass of the message queue. Only this fragment's container goes, so one added
				// again under the tag meanwhile stays.
				final FrameLayout layout = fragmentContainerMap.get(tag);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
							mFrameLayout.removeView(layout);
							fragmentContainerMap.remove(tag, layout);
						}
					}, animate ? removeContainerDelay : 0);
			}
		});
	}

	public void updateFragmentSize(final String tag, final int leftMargin, final int topMargin, final int width, final int height) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An unknown tag, or one whose container has already been removed, is ignored.
				FragmentContainer container = fragmentContainerMap.get(tag);
				if(container == null) {
					return;
				}

				// The container is given new full-size layout params offset by the new margins.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(leftMargin, topMargin, 0, 0);
				container.setLayoutParams(lp);

			}
		});
	}

	public void hideFragmentWithTag(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// hide keeps the fragment and its container attached; showFragmentWithTag reverses
				// it. Both methods ignore unknown tags and commit at once.
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if(fragment == null) {
					return;
				}

				getSupportFragmentManager()
						.beginTransaction()
						.hide(fragment)
						.commitNow();
			}
		});
	}

	/**
	 * Shows an existing fragment with the tag specified
	 * @param tag is the fragment tag to show
	 */
	public void showFragmentWithTag(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				if(fragment == null) {
					return;
				}

				getSupportFragmentManager()
						.beginTransaction()
						.show(fragment)
						.commitNow();
			}
		});
	}

	public FragmentContainer getFragmentContainer(String tag) {
		// Returns null for an unknown tag and after the delayed removal in removeFragmentWithTag
		// has run.
		return fragmentContainerMap.get(tag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created once per instance, and its static appActivity field points back at
		// this activity.
		if (mWebViewHelper == null) {
			mWebViewHelper = new MXWebViewHelper(mFrameLayout);
			MXWebViewHelper.appActivity = this;
		}

		// Uses the static getContext(), so it chooses the orientation from this activity's display
		// metrics and manifest metadata.
		setRequestedOrientation(getDesiredScreenOrientation());

		Intent intent = getIntent();
		// hands a universal link from the launch intent to the native side
		onUniversalLink(intent);

		if (intent.getStringExtra("route") != null && !intent.getStringExtra("route").isEmpty()) {
			deepLinkRoute = intent.getStringExtra("route");
			// wait for the app to get through a second of
			// initialization before trying to navigate to the route
			
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// The field is read when the task runs, one second after onCreate, not when it
					// is posted.
					navigateDeepLinkRoute(deepLinkRoute);
				}
			}, 1000);
		}

		// The listener runs on every layout pass of the window, including those caused by the
		// keyboard opening or closing.
		final View rootView = findViewById(android.R.id.content).getRootView();
		// will listen for keyboard presence
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					rootView.getWindowVisibleDisplayFrame(r);
					int screenHeight = rootView.getHeight();

					// r.bottom is the position above soft keypad or device button.
					// if keypad is shown, the r.bottom is smaller than that before.
					int newKeypadLocationHeight = screenHeight - r.bottom;

					boolean isKeyboardNowShowing;
					// Example: root height 2000 gives a threshold of 300. r.bottom 1200 leaves 800
					// and counts as shown; r.bottom 1900 leaves 100 and counts as hidden.
					if (newKeypadLocationHeight > screenHeight * 0.15) {
						// if higher than 15% of the screen, we consider the keyboard to be visible.
						isKeyboardNowShowing = true;
					} else {
						isKeyboardNowShowing = false;
					}

					// Only changes between the two states call the handlers, so repeated layouts
					// in the same state do nothing.
					if (isKeyboardShowing == isKeyboardNowShowing) {
						return;
					}

					isKeyboardShowing = isKeyboardNowShowing;

					if (isKeyboardShowing) {
						// r.bottom is the lowest visible pixel row in window coordinates, which is
						// the top edge of the keyboard.
						keypadLocation = r.bottom;
						onKeyboardShow();
					}
					else {
						keypadLocation = 0;
						onKeyboardHide();
					}
				}
			}
		);

		// The delegate lets the default handling decide whether each event is sent, after telling
		// native code through markTime.
		accessibilityDelegate = new View.AccessibilityDelegate() {
			@Override
			public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
				AppActivity appActivity = (AppActivity) getContext();
				appActivity.markTime(); // this marks the time every time on request send accessibility event
				return super.onRequestSendAccessibilityEvent(host, child, event);
			}
		};
	}


	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The decor view's flags are read before the GL view exists. Only when they equal exactly
		// the light-status-bar flag does the GL view get that flag plus layout-fullscreen and
		// layout-stable.
		int uiValue = getWindow().getDecorView().getSystemUiVisibility();
		// Created here rather than in the field initializer, so the fragment methods work only
		// after the view has been created.
		fragmentContainerMap = new HashMap<>();

		// Create an OpenGL view.
		glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// 8-bit red, green and blue with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 0, 16, 8);
		if(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == uiValue) {
			glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
		}
		// These helpers receive the activity before the GL view is returned.
		CameraManager.setActivity(this);
		MXLocationManager.setActivity(this);
		SettingsManager.setActivity(this);
		LocalizedStrings.setContext(this);
        MXAccessibilityManager.setActivity(this);

		MXPluginHelper.initPlugins(this);
		CheckMate.setActivity(this);
		NotificationManagerImplAndroid.getInstance().createDefaultNotificationChannel(this);
		BiometricAccessImplAndroid.setAppActivity(this);
		CameraAppImplAndroid.setAppActivity(this);
		NotificationManagerImplAndroid.setAppActivity(this);

		// The proxy and test-server extras are honoured only in debuggable builds. The proxy is
		// set only when both the host and the port extras are present.
		boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (isDebuggable) {
			if (getIntent().getStringExtra("proxy_host") != null && getIntent().getStringExtra("proxy_port") != null ) {
				String proxyHost = getIntent().getStringExtra("proxy_host");
				String proxyPort = getIntent().getStringExtra("proxy_port");
				setProxy(proxyHost, proxyPort);
			}

			if (getIntent().getStringExtra("appiumx_server") != null) {
				setAppiumxServer(getIntent().getStringExtra("appiumx_server"));
			}
		}
        return glSurfaceView;
	}


	@Override
    public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // The intent is kept so the next onResume reads its data instead of the launch intent.
        // Listeners get it first, then the universal-link check runs.
        newIntent = intent;
		for (IntentListener listener : intentListeners) {
			listener.onIntent(newIntent);
		}
		onUniversalLink(intent);
    }

	protected Boolean isUniversalLink(Uri uri) {
		// Only the https scheme counts; http and custom schemes are not passed to native code.
		return uri != null && uri.getScheme().equals("https");
	}

	protected void onUniversalLink(Intent intent) {
		if (intent == null) {
			return; // if there is no intent then there is nothing we can do
		}

		// A missing data URI is filtered out by isUniversalLink.
		Uri data = intent.getData();

		if (isUniversalLink(data)) {
			handleUniversalLink(data.toString());
		}
	}

	public static void addIntentListener(IntentListener listener) {
		intentListeners.add(listener);
	}

    @Override
    public void onResume() {
        super.onResume();
		// From here on, the static helpers act on this activity.
		context = this;
        
        // Example: after onNewIntent, that intent's URI is used; on a plain resume, the launch
        // intent's URI is sent again.
        Intent dataIntent = (this.newIntent != null) ? newIntent : getIntent();
        Uri launchUrl = dataIntent.getData();

        final String launchLocation = (launchUrl != null) ? launchUrl.toString() : null;
        if (launchLocation != null) 
        {
            // The location reaches native code 100 ms after resume.
            new Handler().postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                    setLaunchLocation(launchLocation);
                }
            }, 100);
        }

		// Nullify the reference each time here so we hold onto it as long as needed, but no longer.
		newIntent = null;
	}

	protected native void setLaunchLocation(String location);

	protected native void setProxy(String host, String port);
	
	protected native void setAppiumxServer(String host);

	@Override
	public void onStart() 
	{
		super.onStart();
		// Runs on every onStart, including returns from the background, not only at first launch.
		fireAppStartEvent();
	}

	@Override
	public void onStop() 
	{
		super.onStop();

	}
	
	private native void fireAppStartEvent();

	public void dialogWillClose() {
		// Makes the next window focus change, gained or lost, skip the superclass handling.
		returningFromDialog = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// skip the focus change that follows a dialog closing
		if (returningFromDialog) {
			returningFromDialog = false;
			return;
		} else {
			super.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the first press of Back is handled here: focus is posted back to the GL view, the
	    // superclass still handles the key, and true is returned whatever it did. Repeat events go
	    // straight to the superclass.
	    if (Integer.parseInt(Build.VERSION.SDK) > 5
	            && keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) 
	    {
			// return focus to the GL view
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					glSurfaceView.requestFocus();
				}
			});

		
			super.onKeyDown(keyCode, event);
	
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
												String[] permissions, int[] grantResults) 
	{
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each request asks for one permission, so only the first result is read. An empty result
		// array, as after a cancelled request, counts as a denial.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CAMERA:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					CameraManager.getInstance().permissionGranted();

				} else
				{
					CameraManager.getInstance().permissionDenied();
				}
				break;
			}
			case PERMISSION_REQUEST_CONTACTS:
			{
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// This is the callback stored by the latest request of this kind.
				mContactsPermissionCallback.finished(granted);
				break;
			}
			case PERMISSION_REQUEST_LOCATION:
			{
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				mLocationPermissionCallback.finished(granted);
				break;
			}
			case PERMISSION_REQUEST_SPEECH_RECOGNITION:
			{
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				mSpeechRecognitionPermissionCallback.finished(granted);
				break;
			}
			case PERMISSION_REQUEST_TAKE_PHOTO:
			{
				// A denied take-photo permission gets no call-back at all; a granted one starts
				// the capture intent directly.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CameraAppImplAndroid.getInstance().startImageCaptureIntent();
				}
				break;
			}
			case PERMISSION_REQUEST_PUSH_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					NotificationManagerImplAndroid.getInstance().permissionGranted();

				} else
				{
					NotificationManagerImplAndroid.getInstance().permissionDenied();
				}
				break;
			}
			default:
				break;
		}
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera codes go to the camera implementation first, and the result may then also go to
		// the web view helper.
		if ( requestCode == PICK_IMAGE || requestCode == TAKE_PICTURE )
		{
			CameraAppImplAndroid.getInstance().onResult(requestCode, resultCode, data);
		}

		// While any web view exists, every result goes to the web view helper instead of the
		// superclass.
		if(mWebViewHelper != null && MXWebViewHelper.hasWebviews()) {
			MXWebViewHelper.handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

   	 
    public void requestCameraPermission() 
    {
    	// If the permission is already granted, the camera manager is told at once and no dialog
    	// appears; otherwise the answer arrives in onRequestPermissionsResult.
    	boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ;
		if(havePermission)
		{
			CameraManager.getInstance().permissionGranted();
		}
		else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
		}
	}
	
    public void requestContactsPermission(ContactsAccessImplAndroid.PermissionCallback callback)
    {
    	// The callback is stored before the check, so the answer reaches it either immediately or
    	// later through onRequestPermissionsResult.
    	this.mContactsPermissionCallback = callback;
    	boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ;

		if(havePermission) 
		{
			callback.finished(true);
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACTS);
		}
	}
    
    public void requestLocationPermission(MXLocationManager.PermissionCallback callback)
    {
    	this.mLocationPermissionCallback = callback;
    	boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ;

		if(havePermission) 
		{
			callback.finished(true);
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
		}
	}

    public void requestSpeechRecognitionPermission(SpeechRecognitionImplAndroid.PermissionCallback callback)
    {
    	this.mSpeechRecognitionPermissionCallback = callback;
    	boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ;

		if(havePermission) 
		{
			callback.finished(true);
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_SPEECH_RECOGNITION);
		}
	}

	public static double get_latitude(){
		return latitude;
	}
	
	public static double get_longitude(){
		return longitude;
	}

	public static void launch_app(String packageName) {
		try {
			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launcher activity.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				// not installed: open the store page instead
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				// NEW_TASK lets the store intent start from any context. A failure, such as no app
				// handling the market scheme, is printed and swallowed.
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(marketIntent);
				return;
			}
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// returns the scale factor based on the device density.
	// standard set as 120 and 160 for Android this needs to be 
	// normalized to be 1
	public static int getContentScaleFactor() {
		int actualDensity =  Cocos2dxActivity.getContext().getResources().getDisplayMetrics().densityDpi;
		// Example: 120 or 160 dpi gives 1; every other density, such as 240, 320 or 480 dpi, gives
		// 2.
		return ((actualDensity == DisplayMetrics.DENSITY_LOW) || (actualDensity == DisplayMetrics.DENSITY_MEDIUM)) ? 1 : 2;
	}

	// returns the status bar height in pixels, or 0 if the resource is missing
	public static int getStatusBarHeightPixels() {
		AppActivity ctx = (AppActivity)context;
		int result = 0;
		// The dimension is looked up in the platform's "android" package; an identifier of 0 means
		// it was not found, and 0 is returned.
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = ctx.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// so we can determine if the app is opening on a phone or tablet and then
	// set screen orientation sensor.
	public static double screenDiagonalInches() {
		DisplayMetrics dm = new DisplayMetrics();
		AppActivity ctx = (AppActivity)getContext();

		// Example: 1080 by 1920 pixels at 480 dpi is 2.25 by 4.0 inches, so the diagonal is the
		// square root of 21.0625, about 4.59 inches.
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		double dens = dm.densityDpi;
		double wi = width / dens;
		double hi = height / dens;
		return Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
	}

	private static int getDesiredScreenOrientation() {
		final int portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		final int landscape = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
		final int user = ActivityInfo.SCREEN_ORIENTATION_USER;
		
		// Find screen diagonal size in inches
		DisplayMetrics dm = new DisplayMetrics();
		final Activity activity = (Activity) getContext();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		double dens = dm.densityDpi;
		double wi = width / dens;
		double hi = height / dens;
		double screenSizeInches = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
		
		// If screen size is over X inches, the device is considered a tablet
		boolean isTablet = screenSizeInches > 7.1;
		
		if (Build.MODEL.contains("AFT")) { // Amazon fire TV
			isTablet = true;
		}
		
		// Tablets: both flags true give user orientation, one true gives that orientation, and
		// neither gives user orientation. USER_LANDSCAPE still allows either landscape side.
		if (isTablet) {
			// Should the screen have a portrait, landscape, or user orientation?
			boolean isPortrait = doesTabletHavePortraitOrientation();
			boolean isLandscape = doesTabletHaveLandscapeOrientation();
			if (isPortrait && isLandscape) {
				return user;
			} else if ( isPortrait ) {
				return portrait;
			} else if ( isLandscape ){
				return landscape;
			} else {
				//Both were disabled, so we fall back to the user orientation.
				return user;
			}
		} else {
			// Phones are locked to portrait unless the metadata sets the flag to false.
			if (isPhoneOrientationChangeDisabled()) {
				return portrait;
			} else {
				return user;
			}
		}
	}
	
	private static boolean isPhoneOrientationChangeDisabled() {
		//Retrieve properties about the app from the Manifest metadata.
		boolean isPhoneOrientationChangeDisabled = true;
		PackageManager pm = getContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// Bundle.getBoolean returns false for a missing key. So metadata present without
				// this key unlocks phone rotation, while having no metadata at all keeps the
				// default of true.
				isPhoneOrientationChangeDisabled = ai.metaData.getBoolean("com.moneydesktop.phone_orientation_locked");
			}
		} catch (PackageManager.NameNotFoundException e) {
			//By default, the phone's orientation is locked to portrait.
			isPhoneOrientationChangeDisabled = true;
		}
		return isPhoneOrientationChangeDisabled;
	}
	
	private static boolean doesTabletHaveLandscapeOrientation() {
		//Retrieve properties about the app from the Manifest metadata.
		boolean doesTabletHaveLandscapeOrientation = true;
		PackageManager pm = getContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// As with the phone flag, a missing key inside existing metadata reads as false.
				// If metadata exists but neither tablet key is present, the tablet falls back to
				// user orientation.
				doesTabletHaveLandscapeOrientation = ai.metaData.getBoolean("com.moneydesktop.has_tablet_orientation_landscape");
			}
		} catch (PackageManager.NameNotFoundException e) {
			//By default, the tablet allows landscape.
			doesTabletHaveLandscapeOrientation = true;
		}
		return doesTabletHaveLandscapeOrientation;
	}
	
	private static boolean doesTabletHavePortraitOrientation() {
		//Retrieve properties about the app from the Manifest metadata.
		boolean doesTabletHavePortraitOrientation = true;
		PackageManager pm = getContext().getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				doesTabletHavePortraitOrientation = ai.metaData.getBoolean("com.moneydesktop.has_tablet_orientation_portrait");
			}
		} catch (PackageManager.NameNotFoundException e) {
			//By default, the tablet allows portrait.
			doesTabletHavePortraitOrientation = true;
		}
		return doesTabletHavePortraitOrientation;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}

	private void onKeyboardShow() {
		// to refresh the webview's width based on the keyboard
		if (mWebViewHelper.hasWebviews()) {
			mWebViewHelper.refresh();
		}
	}

	private void onKeyboardHide() {
		// to refresh the webview's width based on the keyboard
		if (mWebViewHelper.hasWebviews()) {
			mWebViewHelper.refresh();
		}
    // Only hiding the keyboard is also reported to the accessibility manager.
    MXAccessibilityManager.onKeyboardHide();
	}


    public static void lockOrientation() {
        Activity ctx = (Activity)getContext();
        // Freezes the current orientation until unlockOrientation reapplies the orientation
        // computed from the screen size and metadata.
        ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation() {
        Activity ctx = (Activity)getContext();
        ctx.setRequestedOrientation( getDesiredScreenOrientation() );
    }

	public static Context getAppActivityContext() {
		return context;
	}

	public int getKeypadLocation() {
		// The top edge of the keyboard in window pixels while it is showing, otherwise 0.
		return keypadLocation;
	}

	public boolean isKeyboardShowing() {
		return isKeyboardShowing;
	}

	/**
	 * Called one second after onCreate when the launch intent carried a non-empty "route" extra.
	 */
	public static native void navigateDeepLinkRoute(String deepLinkRoute);
}
