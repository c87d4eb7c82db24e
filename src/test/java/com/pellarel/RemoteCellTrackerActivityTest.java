/*
 * Robolectric tests that drive RemoteCellTrackerActivity, its companion screens and
 * GCMIntentService end to end against an in-process TrackingServer. Before each test, a server
 * starts on a free port and ServerUtilities is pointed at it through the pellarel.server property.
 * start() seeds the GCM store and default preferences, so a test begins either unregistered or
 * with an account. Dialog buttons and tagged views are clicked through helpers, and work that
 * finishes off the main thread is awaited with waitFor.
 */
package com.pellarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.preference.*;
import android.view.ViewGroup;
import android.widget.*;

import ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteCellTrackerActivityTest {

	/**
	 * Robolectric gives each test a fresh application, so preferences and files written in one
	 * test don't reach the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private TrackingServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the JDK pick a free port, which url() then reports.
		server = new TrackingServer(0);
		// This is set before any activity starts, so every post in the test reaches this server.
		System.setProperty("pellarel.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Polls up to 100 times, 50 ms apart, which is about five seconds in all. Each round idles the
	 * main looper so that work posted back from background threads, such as toasts and label
	 * updates, gets to run. The final assert fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private SharedPreferences.Editor store() {
		// Edits the same default preferences that Settings reads, so a test can stage state before
		// an activity starts.
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * A new Settings reloads from preferences, so it sees whatever the code under test committed.
	 */
	private Settings settings() {
		Settings settings = new Settings();
		settings.Initialize(app);
		return settings;
	}

	// a GCM id issued and on the server, and optionally a registered account
	private ActivityController<RemoteCellTrackerActivity> start(String email) {
		// GCMRegistrar.setRegistrationId clears the on-server flag, so setRegisteredOnServer must
		// come after it. Together with RegID, this leaves the activity no registration to do at
		// start.
		GCMRegistrar.setRegistrationId(app, "gcm-id-1");
		GCMRegistrar.setRegisteredOnServer(app, true);
		store().putString("RegID", "gcm-id-1").commit();
		if (email != null) {
			// The same PIN goes to the server and into preferences, so later calls that send the
			// email and PIN match the account.
			server.accounts.put(email, "1234");
			store().putBoolean("Registered", true).putString("EmailID", email).putString("PIN", "1234").commit();
		}
		return Robolectric.buildActivity(RemoteCellTrackerActivity.class).setup();
	}

	private static void press(int button) {
		// Idling after the click lets the work the click posted run before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Views are looked up by tag across the whole window, dialogs excluded.
	 */
	private static void click(Activity activity, String tag) {
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	private static void register(Activity activity, String email, String pin, String pinConfirm) {
		// The positive button of the dialog on screen opens the registration form before the
		// fields are filled.
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) activity.findViewById(R.id.email_text)).setText(email);
		((EditText) activity.findViewById(R.id.pin_text)).setText(pin);
		((EditText) activity.findViewById(R.id.pin_confirm_text)).setText(pinConfirm);
		click(activity, "register_click");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsTermsAcceptOpensRegistrationWithAdDeclineFinishes() {
		RemoteCellTrackerActivity activity = start(null).get();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Shown: " + shadowOf(terms).getTitle());
		assertEquals("Remote Control - Terms of Use!", shadowOf(terms).getTitle().toString());
		// Accepting the terms must bring up the registration form with the ad banner in ad_layout.
		press(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(activity.findViewById(R.id.pin_confirm_text));
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_layout)).getChildAt(0) instanceof AdView);

		// A new activity shows the terms again, and its neutral button, the decline, finishes that
		// activity.
		activity = Robolectric.buildActivity(RemoteCellTrackerActivity.class).setup().get();
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gcmIdIssuedAtStartReachesServerAndWaitingRegistrationGoesOn() throws Exception {
		// No GCM id is staged here, so the form has to wait for one to be issued.
		RemoteCellTrackerActivity activity = Robolectric.buildActivity(RemoteCellTrackerActivity.class).setup().get();
		register(activity, "owner@example.com", "1234", "1234");
		// With no id yet, registering shows a progress dialog instead of posting at once.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

		// Idling delivers the REGISTRATION broadcast, whose receiver starts the GCM service.
		// Robolectric only records the start, so the test builds and runs the service itself.
		shadowOf(Looper.getMainLooper()).idle();
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		// The toast comes only after the id reached the server and the waiting registration was
		// sent with it.
		waitFor(() -> "Registration Successful".equals(ShadowToast.getTextOfLatestToast()));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertEquals(regId, settings().getRegID());
		assertTrue(server.regIds.contains(regId));
		assertEquals("1234", server.accounts.get("owner@example.com"));
	}

	@Test
	public void issuedIdNotYetOnServerIsSentAtStart() throws Exception {
		// Only the id is set, with its on-server flag false, so the activity must send it at start
		// and store it as RegID.
		GCMRegistrar.setRegistrationId(app, "gcm-id-2");
		Robolectric.buildActivity(RemoteCellTrackerActivity.class).setup();
		waitFor(() -> server.regIds.contains("gcm-id-2"));
		assertEquals("gcm-id-2", settings().getRegID());
	}

	@Test
	public void registrationOfNewAndExistingEmailAndUnreachableServer() throws Exception {
		RemoteCellTrackerActivity activity = start(null).get();
		register(activity, "owner@example.com", "1234", "1234");
		waitFor(() -> "Registration Successful".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1234", server.accounts.get("owner@example.com"));
		// A fresh activity now shows the stored email on its registered screen.
		assertEquals("owner@example.com", text(Robolectric.buildActivity(RemoteCellTrackerActivity.class).setup().get(), R.id.email_label));

		// Clearing Registered in preferences brings the form back while the account stays on the
		// server. The same email then gets answer 2.
		store().putBoolean("Registered", false).commit();
		RemoteCellTrackerActivity second = Robolectric.buildActivity(RemoteCellTrackerActivity.class).setup().get();
		register(second, "owner@example.com", "5678", "5678");
		waitFor(() -> text(second, R.id.email_error_label).equals("Email ID Already Exists! Try a different one!"));
		// The second attempt did not change the server's PIN.
		assertEquals("1234", server.accounts.get("owner@example.com"));

		// With the server stopped, post returns null, and Upload turns the NumberFormatException
		// from parsing it into 0.
		server.stop();
		register(second, "other@example.com", "5678", "5678");
		waitFor(() -> text(second, R.id.email_error_label).equals("Registration Failed! Try again later!"));
	}

	@Test
	public void invalidInputNeverReachesServer() {
		RemoteCellTrackerActivity activity = start(null).get();
		// Each row holds the email, PIN, confirmation and expected error. The rows fail in turn on
		// email format, on a PIN mismatch and on a PIN under 4 characters.
		String[][] cases = { { "abc", "1234", "1234", "Invalid email ID!" }, { "owner@example.com", "1234", "1235", "Pin and Confirmation Pin should match!" },
				{ "owner@example.com", "12", "12", "Pin length should be at least 4 chars!" } };
		for (String[] c : cases) {
			register(activity, c[0], c[1], c[2]);
			assertEquals(c[3], text(activity, R.id.email_error_label));
		}
		// No case got as far as register.cgi, so the server has no account.
		assertTrue(server.accounts.isEmpty());
	}

	@Test
	public void adminPrivilegeActivatesAndDeactivates() {
		ActivityController<RemoteCellTrackerActivity> controller = start("owner@example.com");
		RemoteCellTrackerActivity activity = controller.get();
		assertEquals("owner@example.com", text(activity, R.id.email_label));
		assertEquals("Activate Admin Privilege", text(activity, R.id.activate_admin_button));
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(DevicePolicyManager.class);
		ComponentName admin = new ComponentName(app, DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.class);

		// The button starts TakePictureActivity with activate true, which asks the system to add
		// the admin.
		click(activity, "admin_previlege");
		Activity take = Robolectric.buildActivity(DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.TakePictureActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent ask = shadowOf(take).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		shadowOf(dpm).setActiveAdmin(admin); // the system's yes
		// RESULT_OK makes TakePictureActivity store the flag as true and finish.
		shadowOf(take).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(take.isFinishing() && utils.isAdminActivated(app));
		// The button text changes only after a pause and resume of the activity.
		controller.pause().resume();
		assertEquals("Deactivate Admin Privilege", text(activity, R.id.activate_admin_button));

		// This time the intent asks for deactivation, so TakePictureActivity removes the admin
		// itself and finishes without waiting for a result.
		click(activity, "admin_previlege");
		Robolectric.buildActivity(DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.TakePictureActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		controller.pause().resume();
		assertFalse(utils.isAdminActivated(app));
		assertEquals("Activate Admin Privilege", text(activity, R.id.activate_admin_button));
	}

	@Test
	public void backKeyPromptsAdminThenRateOrWebsiteDialogsWithOtherApps() {
		RemoteCellTrackerActivity activity = start("owner@example.com").get();
		// With the admin inactive, the first back press only warns about it.
		activity.onBackPressed();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The admin privilege is not activated!"));
		press(AlertDialog.BUTTON_NEUTRAL);

		// With CommandSuccess still false, back shows the other-apps dialog instead of the rating
		// prompt.
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("celltracker").performClick();
		assertEquals("market://details?id=com.local_cell_tracker", shadowOf(activity).getNextStartedActivity().getDataString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://remote-locator.example/trackerApps.html", shadowOf(activity).getNextStartedActivity().getDataString());

		// CommandSuccess is written straight to preferences because Settings never saves it. Back
		// then offers rating, and accepting opens the app's market page, stores AppRated and
		// finishes.
		store().putBoolean("CommandSuccess", true).commit();
		activity.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.pellarel", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(settings().getAppRated() && activity.isFinishing());
	}

	@Test
	public void settingsScreenChangesThePinThatSettingsReads() {
		RemoteCellTrackerActivity activity = start("owner@example.com").get();
		click(activity, "settings");
		Preferences preferences = Robolectric.buildActivity(Preferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditTextPreference) preferences.findPreference("PIN")).setText("5678");
		// The PIN is seen because EditTextPreference writes the same default preferences key that
		// Settings reads.
		assertEquals("5678", settings().getPIN());
	}

	@Test
	public void visitSiteOpensTheAccountsTrackingPage() throws Exception {
		RemoteCellTrackerActivity activity = start("owner@example.com").get();
		click(activity, "visit_site");
		String url = shadowOf(activity).getNextStartedActivity().getDataString().replace("\n", ""); // as a browser takes it
		assertTrue(url.startsWith("https://remote-locator.example/cgi-bin/GCM/trackMyPhone.cgi?session="));
		// Replacing the fixed address with the local server's lets the page be fetched. The page
		// names the email only when the session's email and PIN match the account.
		try (InputStream page = new URL(url.replace("https://remote-locator.example/cgi-bin/GCM/", server.url())).openStream()) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("owner@example.com"));
		}
	}

	@Test
	public void pushedMessagesAreNotifiedAndListedInHistory() throws Exception {
		RemoteCellTrackerActivity activity = start("owner@example.com").get();
		// Both messages are pushed as RECEIVE intents straight into the service, as GCM's receiver
		// would hand them over.
		for (String message : new String[] { "Phone locked", "PIN changed" })
			Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)).create()
					.startCommand(0, 1);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Only one notification remains because both use id 0. The 25 bytes are the two lines of
		// the history file: 12 + 1 + 11 + 1.
		waitFor(() -> notifications.getActiveNotifications().length == 1 && app.getFileStreamPath(GCMIntentService.HISTORY).length() == 25);
		// Opening the notification's saved intent, with origin 1, makes the activity start the
		// history screen at once.
		Intent open = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		Activity opened = Robolectric.buildActivity(RemoteCellTrackerActivity.class, open).setup().get();
		Intent fromNotification = shadowOf(opened).getNextStartedActivity();

		click(activity, "history");
		for (Intent history : new Intent[] { fromNotification, shadowOf(activity).getNextStartedActivity() }) {
			ListView list = Robolectric.buildActivity(Splash.class, history).setup().get().getListView();
			assertEquals(2, list.getAdapter().getCount());
			// The messages are compared as a set, so the test doesn't depend on which service run
			// wrote first.
			assertEquals(java.util.Set.of("Phone locked", "PIN changed"), java.util.Set.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
		}
	}

	@Test
	public void mapsShowsTheCurrentLocation() {
		RemoteCellTrackerActivity activity = start("owner@example.com").get();
		click(activity, "maps");
		MapTrafficActivity maps = Robolectric.buildActivity(MapTrafficActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// 12.5 and 77.25 are exact in binary, so the doubles print exactly as written in the
		// expected label.
		location.setLatitude(12.5);
		location.setLongitude(77.25);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		// The TextView set as the content view is the first child of android.R.id.content.
		assertEquals("Latitude: 12.5\nLongitude: 77.25", ((TextView) ((ViewGroup) maps.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		assertTrue(MapTrafficActivity.mIsLocationDetailsUpdated);
	}

	@Test
	public void uninstallDeletesAccountAndOpensUninstallScreenCancelKeepsAll() throws Exception {
		RemoteCellTrackerActivity activity = start("owner@example.com").get();
		click(activity, "uninstall_app");
		// Neutral cancels, leaving both the local registration and the server account in place.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(settings().getRegistered() && server.accounts.containsKey("owner@example.com"));

		click(activity, "uninstall_app");
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming first starts TakePictureActivity with activate false, which gives up the
		// admin privilege.
		assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("activate", true));
		assertFalse(settings().getRegistered());
		// Account deletion finishes in the background, so the test waits until the server dropped
		// the account and the uninstall screen was started.
		waitFor(() -> server.accounts.isEmpty() && shadowOf(activity).peekNextStartedActivity() != null);
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.pellarel", uninstall.getDataString());
	}

	@Test
	public void optionsMenuShowsUninstallOnlyWhenRegisteredAndExitFinishes() {
		RemoteCellTrackerActivity activity = start(null).get();
		// The options menu is built by hand and the callbacks are called directly, so no menu UI
		// is involved.
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.options_unregister).isVisible());
		assertTrue(menu.findItem(R.id.options_exit).isVisible());
		// onPrepareOptionsMenu reads Registered again, so the changed flag shows without
		// restarting the activity.
		store().putBoolean("Registered", true).commit();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.options_unregister).isVisible());
		activity.onOptionsItemSelected(menu.findItem(R.id.options_exit));
		assertTrue(activity.isFinishing());
	}
}
