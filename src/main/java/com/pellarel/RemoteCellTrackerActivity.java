/*
 * Entry screen of the app. It makes sure the device has a GCM registration id, shows the terms of
 * use and a registration form to unregistered users, and shows the main screen to registered ones.
 * Registration state, email, PIN and registration id live in the shared Settings object, and each
 * callback calls Initialize on it before use. Registration runs on a worker thread that sends
 * outcome codes to mHandler on the UI thread. When no id is stored yet, a register click waits on
 * a progress dialog until mHandleMessageReceiver delivers one and resumes registration.
 */
package com.pellarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

public class RemoteCellTrackerActivity extends Activity {

	TextView mDisplay;
	/**
	 * Holds the server-registration task while it runs; onPostExecute clears it and onDestroy
	 * cancels it if it is still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask = null;
	Settings mSettings = new Settings();
	/**
	 * True only between a register click made without a stored id and the receiver storing one;
	 * the receiver reads it to decide whether to dismiss progressDialog and call
	 * ProcessRegistration.
	 */
	private boolean displayProgressBar = false;
	/**
	 * Limits the admin-activation prompt on back press to once per onCreate, which resets it.
	 */
	private boolean showedActivateDialog = false;
	/**
	 * Filled from the form by ProcessRegistration and read by its worker thread, so the thread
	 * sees the values captured at submit time.
	 */
	private String emailID = null;
	private String pin = null;

	/**
	 * Codes the registration thread sends to mHandler; Upload results 1, 2 and 3 map to 101, 103
	 * and 102.
	 */
	public static final int MESSAGE_REGISTRATION_SUCCESSFUL = 101;
	public static final int MESSAGE_REGISTRATION_ALREADY_EXIST = 103;
	public static final int MESSAGE_REGISTRATION_FAILED = 102;

	private Context mContext = null;

	ProgressDialog progressDialog = null;
	/**
	 * Kept as a field so the dialog's own button listeners can dismiss it.
	 */
	AlertDialog adExit = null;

	/**
	 * Callers run dispatchMessage inside runOnUiThread, so this body runs synchronously on the UI
	 * thread. Any exception is logged and swallowed, for example the NullPointerException raised
	 * when findViewById returns null because the registration layout is no longer shown.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				if (msg.what == MESSAGE_REGISTRATION_SUCCESSFUL) {
					Toast.makeText(getApplicationContext(), "Registration Successful", Toast.LENGTH_LONG).show();
					// The registered flag is saved before the layout switch, so onResume and
					// onPrepareOptionsMenu read the new state.
					mSettings.Initialize((RemoteCellTrackerActivity.this.mContext).getApplicationContext());
					mSettings.setRegistered(true);
					mSettings.SaveSettings();
					setContentView(R.layout.main_images);
					utils.AddAdView(RemoteCellTrackerActivity.this);
					InitializeAdminTexts();
					StartGatheringLocationInfo();
				} else if (msg.what == MESSAGE_REGISTRATION_ALREADY_EXIST) {
					// Re-enables the controls that were disabled at submit so the user can try
					// another email.
					Button signinButton = (Button) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.register_button);
					signinButton.setEnabled(true);
					Toast.makeText(getApplicationContext(), "Registration Failed! Email ID Already Exists", Toast.LENGTH_LONG).show();
					TextView textView = (TextView) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.email_error_label);
					textView.setText("Email ID Already Exists! Try a different one!");

					ImageView registerButton = (ImageView) RemoteCellTrackerActivity.this.findViewById(R.id.register);
					registerButton.setEnabled(true);

				} else if (msg.what == MESSAGE_REGISTRATION_FAILED) {
					Button signinButton = (Button) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.register_button);
					signinButton.setEnabled(true);
					Toast.makeText(getApplicationContext(), "Registration Failed", Toast.LENGTH_LONG).show();
					TextView textView = (TextView) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.email_error_label);
					textView.setText("Registration Failed! Try again later!");

					ImageView registerButton = (ImageView) RemoteCellTrackerActivity.this.findViewById(R.id.register);
					registerButton.setEnabled(true);				
				}
			} catch (Exception e) {
				Log.e("Exception", "Message handler for " + msg.what + "! Reason - " + e.getMessage());
				e.getStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler and the worker threads cast mContext to Activity for findViewById and
		// runOnUiThread, so it must be this activity and not the application context.
		mContext = this;
		mSettings.Initialize(getApplicationContext());
		displayProgressBar = false;
		showedActivateDialog = false;
		boolean isRegistered = mSettings.getRegistered();
		if (mSettings.getRegID() != null)
			Log.e("RegID", mSettings.getRegID());
		String regId = GCMRegistrar.getRegistrationId(mContext);
		// A GCM id that is null, shorter than 5 characters or not marked as sent to the server
		// triggers registration again.
		if (regId == null || regId.length() < 5 || !GCMRegistrar.isRegisteredOnServer(mContext)) {

			DoGCMRegistration();
		}
		// The GCM id is copied into settings only when settings holds no usable id (null or under
		// 5 characters), so an id already stored is never overwritten here.
		if (regId != null && regId.length() >= 5 && (mSettings.getRegID() == null || mSettings.getRegID().length() < 5)) {
			mSettings.setRegID(regId);
			mSettings.SaveSettings();
		}
		if (!isRegistered) {
			// Unregistered users get a non-cancelable terms dialog: Accept shows the registration
			// form, Decline finishes the activity.
			new AlertDialog.Builder(this).setTitle("Remote Control - Terms of Use!").setIcon(R.drawable.icon)
					.setView(LayoutInflater.from(this).inflate(R.layout.terms_of_use, null)).setPositiveButton("Accept", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setContentView(R.layout.registration);
							utils.AddAdView(RemoteCellTrackerActivity.this);
							// Must run after setContentView, because it looks up the form fields
							// in the layout that is currently shown.
							SetTextFilters();
						}
					}).setNeutralButton("Decline", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setCancelable(false).show();
		} else {
			StartGatheringLocationInfo();
			setContentView(R.layout.main_images);
			utils.AddAdView(RemoteCellTrackerActivity.this);
			TextView emailIDLabel = (TextView) findViewById(R.id.email_label);
			emailIDLabel.setText(mSettings.getEmailID());
			InitializeAdminTexts();
		}

		// Open the history screen when started with origin "1"
		String res = this.getIntent().getStringExtra("origin");
		// Any capitalisation of "1" matches; a missing extra gives null and skips the launch.
		if ((res != null) && res.equalsIgnoreCase("1")) {
			Intent historyActivity = new Intent((RemoteCellTrackerActivity.this).getBaseContext(), Splash.class);
			startActivityForResult(historyActivity, 0);
		}
	}

	/**
	 * Needs the main_images layout to be current. It reads the stored activation flag and sets the
	 * toggle label to the action a press would perform.
	 */
	private void InitializeAdminTexts() {
		AdminActivationSetting setting = new AdminActivationSetting();
		setting.Initialize(mContext);
		Boolean activated = setting.getActivated();
		TextView tvActivateButton = (TextView) findViewById(R.id.activate_admin_button);
		if (activated)
			tvActivateButton.setText("Deactivate Admin Privilege");
		else
			tvActivateButton.setText("Activate Admin Privilege");
	}

	/**
	 * Registers the receiver for DISPLAY_MESSAGE broadcasts. With no id, it asks GCM for one, and
	 * the id arrives later through that receiver. With an id the server has not recorded, it
	 * reports the id on a background task and unregisters from GCM if the server rejects it.
	 */
	private void DoGCMRegistration() {
		checkNotNull("http://remote-locator.example/cgi-bin/GCM/getHeaders.cgi", "SERVER_URL");
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// The receiver is registered only on this path; onDestroy unregisters it inside a try
		// because unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.pellarel.DISPLAY_MESSAGE"));
		final String regId = GCMRegistrar.getRegistrationId(this);
		// GCMRegistrar returns an empty string, not null, when the device holds no id.
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
				final Context context = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, regId);
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}

	}

	

	private void StartGatheringLocationInfo() {
		if (MapTrafficActivity.mIsLocationDetailsUpdated == false) {
			// nothing is started here at present
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume follows onCreate, so an unregistered user sees the registration form behind the
		// terms dialog. For registered users this repeats onCreate's screen setup on every return
		// to the activity.
		this.mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
		boolean isRegistered = mSettings.getRegistered();
		if (!isRegistered) {
			setContentView(R.layout.registration);
			utils.AddAdView(RemoteCellTrackerActivity.this);
			SetTextFilters();

		} else {
			setContentView(R.layout.main_images);
			utils.AddAdView(RemoteCellTrackerActivity.this);
			TextView emailIDLabel = (TextView) findViewById(R.id.email_label);
			emailIDLabel.setText(mSettings.getEmailID());
			InitializeAdminTexts();
		}
	}

	@Override
	public void onBackPressed() {

		mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
		// Three back-press outcomes: a one-time admin prompt for registered users without admin
		// rights, a rate-or-exit dialog once a command has succeeded and the app is unrated, and
		// otherwise a website-or-exit dialog. Back press itself never finishes the activity; only
		// the Rate and Exit buttons do.
		if (mSettings.getRegistered() && !utils.isAdminActivated(RemoteCellTrackerActivity.this) && showedActivateDialog == false) {
			showedActivateDialog = true;
			new AlertDialog.Builder(this)
					.setMessage(
							"The admin privilege is not activated! To remotely do the following operation, the admin privileges needs to be activated\n1. Lock screen\n2. Change PIN\n\nWould you like to activate the admin privileges now?")
					.setPositiveButton("Activate now", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AdminActivationSetting setting = new AdminActivationSetting();
							setting.Initialize(mContext);
							Boolean activated = setting.getActivated();
							Intent intent = new Intent(mContext, DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.TakePictureActivity.class);
							// Sends the opposite of the stored flag, so the started screen toggles
							// activation.
							intent.putExtra("activate", !activated);
							startActivity(intent);
						}
					}).setNeutralButton("Not now", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (mSettings.getCommandSuccess() == true && mSettings.getAppRated() == false) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View allAppsView = factory.inflate(R.layout.all_apps, null);
			utils.AddAdView(allAppsView, RemoteCellTrackerActivity.this);
			adExit = new AlertDialog.Builder(this).setView(allAppsView)
					.setPositiveButton("Rate this app!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pellarel"));
							startActivity(goToMarket);
							// Marking the app as rated before finishing keeps later back presses
							// out of this branch.
							mSettings.setAppRated(true);
							mSettings.SaveSettings();
							adExit.dismiss();
							RemoteCellTrackerActivity.this.finish();
						}
					}).setNeutralButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							adExit.dismiss();
							RemoteCellTrackerActivity.this.finish();
						}
					}).show();
		} else {
			LayoutInflater factory = LayoutInflater.from(this);
			final View allAppsView = factory.inflate(R.layout.all_apps, null);
			utils.AddAdView(allAppsView, RemoteCellTrackerActivity.this);
			adExit = new AlertDialog.Builder(this).setView(allAppsView)
					.setPositiveButton("Visit our Website!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent goToSite = new Intent(Intent.ACTION_VIEW, Uri.parse("http://remote-locator.example/trackerApps.html"));
							startActivity(goToSite);
							// Opening the site leaves the activity running; only Exit finishes it.
							adExit.dismiss();
						}
					}).setNeutralButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							adExit.dismiss();
							RemoteCellTrackerActivity.this.finish();
						}
					}).show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 1 holds uninstall and group 2 holds exit; onPrepareOptionsMenu shows group 1 only
		// to registered users.
		menu.add(1, R.id.options_unregister, 0, "Uninstall app").setIcon(android.R.drawable.ic_delete);
		menu.add(2, R.id.options_exit, 0, "Exit").setIcon(android.R.drawable.ic_lock_power_off);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(2, true);
		this.mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
		// Re-read on every menu open, so the uninstall entry appears as soon as registration
		// succeeds.
		if (this.mSettings.getRegistered())
			menu.setGroupVisible(1, true);
		else
			menu.setGroupVisible(1, false);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.options_unregister) {
			UninstallApp();
		} else if (item.getItemId() == R.id.options_exit) {
			this.finish();
		} else
			result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * On Yes it sends a deactivate request, deletes the account on a worker thread, opens the
	 * system uninstall screen for this package on the UI thread, and clears local registration.
	 */
	private void UninstallApp() {
		new AlertDialog.Builder(RemoteCellTrackerActivity.this).setTitle("Uninstall app!").setIcon(R.drawable.icon)
				.setMessage("Do you want to continue with unregistering & uninstalling of your account? You can, in future, install and use the same email ID to register!\n")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AdminActivationSetting setting = new AdminActivationSetting();
						setting.Initialize(mContext);
						Intent intent = new Intent(mContext, DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.TakePictureActivity.class);
						intent.putExtra("activate", false);
						startActivity(intent);
						mSettings.Initialize((RemoteCellTrackerActivity.this.mContext).getApplicationContext());
						// Captured before the worker starts because settings are cleared right
						// after thread.start, possibly before the thread would read them.
						final String email = mSettings.getEmailID(), accountPin = mSettings.getPIN(), regId = mSettings.getRegID();
						Thread thread = new Thread() {
							@Override
							public void run() {
								Upload.DeleteAccount(RemoteCellTrackerActivity.this.mContext, email, accountPin, regId);
								try {
									// Waits one second after DeleteAccount returns before the
									// uninstall screen is shown.
									Thread.sleep(1000);
								} catch (Exception e) {
								}
								((Activity) mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Uri packageURI = Uri.parse("package:com.pellarel");
										Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
										startActivity(uninstallIntent);
										finish();
									}
								});

								finish();
							}
						};
						thread.start();
						Toast.makeText(RemoteCellTrackerActivity.this.mContext, "Deleting account! Please Wait!", Toast.LENGTH_LONG).show();
						// Local registration is cleared at once, whatever the deletion call
						// returns.
						mSettings.setRegistered(false);
						mSettings.setEmailID("");
						mSettings.setPIN("");
						mSettings.SaveSettings();
					}
				}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		// Resets the static flag so the next launch starts from "not updated".
		MapTrafficActivity.mIsLocationDetailsUpdated = false;
		try {
			// The try covers unregisterReceiver, which throws when DoGCMRegistration never ran in
			// this instance.
			if (mRegisterTask != null) {
				mRegisterTask.cancel(true);
			}
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			// The message comes from the error_config string resource formatted with the given
			// name.
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}

	public void buttonClick(View v) {
		// Dispatches on the clicked view's tag, so every view routed here must carry a tag; a null
		// tag would make getTag().equals throw.
		if (v.getTag().equals("signin")) {
		} else if (v.getTag().equals("registration_screen")) {
			setContentView(R.layout.registration);
			utils.AddAdView(RemoteCellTrackerActivity.this);
			SetTextFilters();
		} else if (v.getTag().equals("admin_previlege")) {
			AdminActivationSetting setting = new AdminActivationSetting();
			setting.Initialize(mContext);
			Boolean activated = setting.getActivated();
			Intent intent = new Intent(mContext, DeviceAdminPreferenceActivity.DeviceAdminSampleReceiver.TakePictureActivity.class);
			intent.putExtra("activate", !activated);
			startActivity(intent);
		} else if (v.getTag().equals("register_click")) {
			mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
			// With no stored id, registration cannot be sent yet: the progress dialog stays up and
			// displayProgressBar stays true until mHandleMessageReceiver stores an id and calls
			// ProcessRegistration. The thread below only loops until that flag clears.
			if (mSettings.getRegID() == null) {
				
				progressDialog = ProgressDialog.show(RemoteCellTrackerActivity.this, "", "Loading. Please wait...", true);
				displayProgressBar = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						while (displayProgressBar == true) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
						
					}
				}).start();
			} else {
				ProcessRegistration();
			}
		} else if (v.getTag().equals("settings")) {
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivityForResult(settingsActivity, 0);
		} else if (v.getTag().equals("visit_site")) {
			mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
			String emailID = mSettings.getEmailID();
			String pin = mSettings.getPIN();
			String session = emailID + "||" + pin;
			session = CustomBase64.encodeToString(session.getBytes(), Base64.DEFAULT);
			Intent goToSite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://remote-locator.example/cgi-bin/GCM/trackMyPhone.cgi?session=" + session));
			startActivity(goToSite);
		} else if (v.getTag().equals("history")) {
			Intent historyActivity = new Intent(getBaseContext(), Splash.class);
			startActivityForResult(historyActivity, 0);
		} else if (v.getTag().equals("maps")) {
			Intent mapsActivity = new Intent(getBaseContext(), MapTrafficActivity.class);
			startActivityForResult(mapsActivity, 0);
		} else if (v.getTag().equals("uninstall_app")) {
			UninstallApp();
		}
	}

	/**
	 * Restricts the email field to letters, digits and @ . _ -, and makes both PIN fields numeric
	 * and masked.
	 */
	private void SetTextFilters() {
		EditText emailTxt = null;
		EditText pinTxt = null;
		EditText pinConfirmTxt = null;
		InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					// One disallowed character rejects the whole inserted chunk: returning ""
					// drops it and null keeps it as typed. Example: pasting "a b" inserts nothing
					// because of the space.
					if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '@' && source.charAt(i) != '.' && source.charAt(i) != '_' && source.charAt(i) != '-') {
						return "";
					}
				}
				return null;
			}
		};
		emailTxt = (EditText) findViewById(R.id.email_text);
		emailTxt.setFilters(new InputFilter[] { filter });
		pinTxt = (EditText) findViewById(R.id.pin_text);
		pinConfirmTxt = (EditText) findViewById(R.id.pin_confirm_text);
		pinTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pinConfirmTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinConfirmTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	/**
	 * Email and PIN are saved to settings before validation, so invalid entries are stored as
	 * well. A valid email, matching PINs and a PIN of at least 4 characters start the upload
	 * thread. Otherwise the error label shows only the first failing check, in the order email,
	 * match, length.
	 */
	private void ProcessRegistration() {
		EditText emailIDText = (EditText) findViewById(R.id.email_text);
		emailID = emailIDText.getText().toString();
		EditText pinText = (EditText) findViewById(R.id.pin_text);
		pin = pinText.getText().toString();
		EditText pinConfirmText = (EditText) findViewById(R.id.pin_confirm_text);
		String pinConfirm = pinConfirmText.getText().toString();
		mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
		mSettings.setEmailID(emailID);
		mSettings.setPIN(pin);
		mSettings.SaveSettings();
		if ((isValidEmailID(emailID)) && (pinConfirm.equals(pin) && (pin.length() >= 4))) {
			Button signinButton = (Button) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.register_button);
			// Disabled until mHandler re-enables it on a failure result, which blocks a second
			// submit while the thread runs.
			signinButton.setEnabled(false);
			Toast.makeText(mContext, "Registering device! Please wait!", Toast.LENGTH_LONG).show();
			Thread thread = new Thread() {
				@Override
				public void run() {
					int count = 0;
					// 1 = registered, 2 = email already exists, 3 = failed; anything else is retried, and fails at the third try
					while (count < 3) {
						// Settings are re-read before each attempt so the upload uses the current
						// stored id.
						mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
						int val = Upload.UploadRegistrationInfo(emailID, pin, mSettings.getRegID(), RemoteCellTrackerActivity.this.mContext, mSettings);
						if (val == 1) {
							((Activity) RemoteCellTrackerActivity.this.mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// dispatchMessage calls handleMessage directly instead of
									// queuing the message; runOnUiThread supplies the UI thread.
									mHandler.dispatchMessage(mHandler.obtainMessage(MESSAGE_REGISTRATION_SUCCESSFUL));
								}
							});
							break;
						}
						if (val == 2) {
							((Activity) RemoteCellTrackerActivity.this.mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mHandler.dispatchMessage(mHandler.obtainMessage(MESSAGE_REGISTRATION_ALREADY_EXIST));
								}
							});
							break;
						}
						// count 2 is the third attempt. Example: three results of 0 upload at
						// counts 0 and 1 with a 200 ms sleep after each, then report failure at
						// count 2, so there are at most three uploads.
						if (val == 3 || count == 2) {
							((Activity) RemoteCellTrackerActivity.this.mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mHandler.dispatchMessage(mHandler.obtainMessage(MESSAGE_REGISTRATION_FAILED));
								}
							});
							break;
						}
						count++;
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}
					}
				}
			};
			thread.start();
		} else if (!isValidEmailID(emailID)) {
			TextView textView = (TextView) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.email_error_label);
			textView.setText("Invalid email ID!");
		} else if (!pin.equals(pinConfirm)) {
			TextView textView = (TextView) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.email_error_label);
			textView.setText("Pin and Confirmation Pin should match!");
		} else if (pin.length() < 4) {
			TextView textView = (TextView) ((Activity) RemoteCellTrackerActivity.this.mContext).findViewById(R.id.email_error_label);
			textView.setText("Pin length should be at least 4 chars!");
		}
	}

	private boolean isValidEmailID(String str) {
		if ((str == null) || (str.length() < 5) || !str.contains("@"))
			return false;
		return true;
	}

	/**
	 * Maps the clicked view's tag to a store or web address and opens it; an unknown tag leaves
	 * url null and nothing is opened.
	 */
	public void downloadUrl(View v) {

		String url = null;
		if (v.getTag().equals("likeus"))
			url = "https://www.facebook.com/example-apps";
		else if (v.getTag().equals("celltracker")) {
			url = "market://details?id=com.local_cell_tracker";
		} else if (v.getTag().equals("streetlens")) {
			url = "market://details?id=com.trackyapps.street_lens";
		} else if (v.getTag().equals("friendstracker")) {
			url = "market://details?id=com.others_cell_tracker";
		} else if (v.getTag().equals("gcmcallsmstracker")) {
			url = "market://details?id=com.gcm_call_sms_tracker";
		} else if (v.getTag().equals("electric_screen")) {
			url = "market://details?id=com.shreek.electric_screen";
		} else if (v.getTag().equals("tt")) {
			url = "market://details?id=com.apps.thief_tracker";
		} else if (v.getTag().equals("track_my_phone")) {
			url = "market://details?id=com.trackmyphone_pro";
		} else if (v.getTag().equals("women_safety")) {
			url = "market://details?id=com.awesome_apps.women_safety";
		} else if (v.getTag().equals("callrecorder")) {
			url = "market://details?id=com.allcallapps.call_recorder";
		} else if (v.getTag().equals("allpranksinone")) {
			url = "market://details?id=com.prankapp.all_pranks_in_one";
		} else if (v.getTag().equals("othernumber")) {
			url = "market://details?id=com.trackyapps.other_number_location_tracker";
		} else if (v.getTag().equals("live_cell_tracker")) {
			url = "market://details?id=com.trackerapps.livetracker";
		}
		if (url != null) {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(goToMarket);
		}

	}
	
	/**
	 * On each DISPLAY_MESSAGE broadcast it re-reads the GCM id. An id longer than 5 characters is
	 * stored, and if a register click is waiting, the dialog is dismissed and registration
	 * resumes. A 5-character id is accepted by onCreate but not here.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");
			String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			if (regId != null && regId.length() > 5) {
				mSettings.Initialize((RemoteCellTrackerActivity.this).getApplicationContext());
				mSettings.setRegID(regId);
				mSettings.SaveSettings();
				Log.i("service", "received regid " + regId + " displayProgressBar is " +RemoteCellTrackerActivity.this.displayProgressBar );
				if (RemoteCellTrackerActivity.this.displayProgressBar == true) {
					try{
					// The dismiss is wrapped so a failure there, for example a dialog no longer
					// attached, cannot stop the registration that follows.
					RemoteCellTrackerActivity.this.progressDialog.dismiss();
					} catch (Exception e) {	}
					// Clearing the flag before ProcessRegistration also ends the waiting loop
					// thread started by the register click.
					RemoteCellTrackerActivity.this.displayProgressBar = false;
					RemoteCellTrackerActivity.this.ProcessRegistration();
				}
			}

		}
	};

}
