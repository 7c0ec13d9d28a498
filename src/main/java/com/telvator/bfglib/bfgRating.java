/*
 * Decides when to show a rate-this-app prompt and runs the three dialogs that follow from it. A
 * caller reports a significant event, and ratingConditionsHaveBeenMet checks the open and enabled
 * flags, the top activity, network reachability and the stored "rating_happened" setting before
 * showRatingAlert shows RatingsDialogFragment. That dialog's buttons lead to rateApp, later or
 * showSurvey. Each of these logs the choice and posts a closed notification, and rateApp (when a
 * review URL exists) and showSurvey also store "rating_happened" so later condition checks fail.
 * The survey sends its answers to reporting and then opens a thank-you dialog, and the singleton
 * and all the fragments share the static RATINGS_PROMPT_OPEN flag.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgRating {
	private static final String TAG = "bfgRating";

	/**
	 * Static flag that stops a second prompt while one is showing. It is set by showRatingAlert
	 * and RatingsDialogFragment.onStart. It is cleared by later, rateApp, the fragment's onStop
	 * and the survey and thank-you close buttons.
	 */
	private static boolean RATINGS_PROMPT_OPEN = false;
	/**
	 * Read only in ratingConditionsHaveBeenMet, so it gates automatic prompts but not
	 * mainMenuRateApp or mainMenuGiveFeedback.
	 */
	private static boolean BFG_RATING_ENABLED = false;

	public static final String BFG_RATING_BUTTON = "button";
	/**
	 * These choice values are what logForReporting records for the button the user picked.
	 */
	public static final String BFG_RATING_LATER = "later";
	public static final String BFG_RATING_NO = "no";
	public static final String BFG_RATING_YES = "yes";

	/**
	 * Both are posted with no payload: closed by rateApp (only when a review URL exists), later
	 * and showSurvey, and opened by showRatingAlert.
	 */
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";

	// forces the creation of the singleton instance
	public static void initialize() { sharedInstance(); }

	/**
	 * Only drops the instance reference, so the static flags keep their values. The next
	 * sharedInstance call builds a new instance, which rereads "ratings_prompt" and resets
	 * BFG_RATING_ENABLED.
	 */
	public static void destroy() {
		if (z_sharedInstance != null) {
			z_sharedInstance = null;
		}
	}

	protected static bfgRating z_sharedInstance = null;

	/**
	 * Synchronized so that two threads calling at once do not each construct an instance and each
	 * reset BFG_RATING_ENABLED from settings.
	 */
	synchronized public static bfgRating sharedInstance() {
		if(z_sharedInstance == null) {
			z_sharedInstance = new bfgRating();
		}

		return z_sharedInstance;
	}

	/**
	 * A missing "ratings_prompt" defaults to 1, so prompting is on unless it is set to some other
	 * value. Because the flag is static, a new instance overwrites any earlier enableRatingsPrompt
	 * or disableRatingsPrompt call.
	 */
	private bfgRating() {
		BFG_RATING_ENABLED = false;
		if (bfgSettings.getInteger("ratings_prompt", 1) == 1) { // default is true
			BFG_RATING_ENABLED = true;
		}
	}

	/**
	 * Not stored in settings; it lasts until enableRatingsPrompt is called or a new instance
	 * rereads settings.
	 */
	public void disableRatingsPrompt() {
		BFG_RATING_ENABLED = false;
	}

	/**
	 * Does not override a stored "rating_happened", which ratingConditionsHaveBeenMet checks
	 * separately.
	 */
	public void enableRatingsPrompt() {
		BFG_RATING_ENABLED = true;
	}

	/**
	 * Records the choice twice: once as a ratePrompt_tapped event with a "button" field, and once
	 * as the rate-prompt-type data value, for example "later" on the later path.
	 */
	private void logForReporting(String type) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("button", type);
		bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", data);

		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_RATE_PROMPT_TYPE, type);
	}

	//Verifies all the requirements for showing the rating alert are met
	public boolean ratingConditionsHaveBeenMet(Activity activity) {
		// Starts false, so an open prompt or a missing activity returns false. After the activity
		// check sets it true, each later check can only clear it.
		boolean conditionsMet = false;

		if (!RATINGS_PROMPT_OPEN) {
			if (activity == null) {
				// Falls back to the manager's top activity; if that is also null, the method
				// returns false.
				activity = bfgManager.sharedInstance().getTopMostViewController();
			}

			if (activity != null) {
				conditionsMet = true;

				if (activity instanceof bfgBrandingViewController) {
					conditionsMet = false;
				}

				// Needed because showRatingAlert casts to FragmentActivity to reach the support
				// fragment manager.
				if (!(activity instanceof FragmentActivity)) {
					conditionsMet = false;
				}

				if (conditionsMet) {
					// Each call takes a fresh reachability snapshot, and a device with no
					// connected network reports not reachable.
					if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.bfgNetworkNotReachable) {
						conditionsMet = false;
					}
				}

				if (bfgSettings.getBoolean("rating_happened", false) == true) {
					conditionsMet = false;
				}

				if (BFG_RATING_ENABLED == false) {
					conditionsMet = false;
				}
			}
		}

		return conditionsMet;
	}

	/**
	 * Writes settings at once so the flag survives restarts; canShowMainMenuRateButton and
	 * ratingConditionsHaveBeenMet both read it.
	 */
	private void disableRatingsPermanently() {
		BFG_RATING_ENABLED = false;
		bfgSettings.set("rating_happened", true);
		bfgSettings.write();
	}

	/**
	 * Logs "yes" even when no review URL is set. In that case nothing else runs: the open flag,
	 * the enabled state and the stored setting are left as they are.
	 */
	public void rateApp() {
		logForReporting(BFG_RATING_YES);

		String reviewUrl = bfgSettings.getString("review_url", null);
		if (reviewUrl != null) {
			bfgManager.sharedInstance().setSessionEndEvent("rate");
			bfgManager.sharedInstance().navigateToURL(reviewUrl);

			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0L);

			// Cleared here as well as in the dialog's onStop, because mainMenuRateApp reaches this
			// method with no dialog shown.
			RATINGS_PROMPT_OPEN = false;
			disableRatingsPermanently();
		}
	}

	public void later() {
		logForReporting(BFG_RATING_LATER);

		RATINGS_PROMPT_OPEN = false;
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0L);
	}

	/**
	 * Does not set RATINGS_PROMPT_OPEN. The "no" choice is logged and rating is disabled for good
	 * as soon as the survey opens, before any answer is submitted.
	 */
	public void showSurvey(Activity activity) {
		if (activity == null) {
			activity = bfgManager.sharedInstance().getTopMostViewController();
		}

		if (activity != null) {
			SurveyDialogFragment newFragment = new SurveyDialogFragment();
			// All three dialogs use the same fragment tag, "tag".
			newFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "tag");

			logForReporting(BFG_RATING_NO);

			disableRatingsPermanently();

			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0L);
		}
	}

	/**
	 * Performs no condition checks of its own, so a direct call shows the prompt even when rating
	 * is disabled, offline or already done.
	 */
	public void showRatingAlert(Activity activity) {
		if (activity == null) {
			activity = bfgManager.sharedInstance().getTopMostViewController();
		}

		if (activity != null) {
			RatingsDialogFragment newFragment = new RatingsDialogFragment();
			newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");

			// Set right after show instead of waiting for onStart, because show commits its
			// fragment transaction later. A second significant event arriving in between still
			// sees the prompt as open.
			RATINGS_PROMPT_OPEN = true;

			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0L);
		}
	}

	public void userDidSignificantEvent(Activity activity) {
		if (ratingConditionsHaveBeenMet(activity)) {
			showRatingAlert(activity);
		}
	}

	public void mainMenuGiveFeedback(Activity activity) {
		showSurvey(activity);
	}

	/**
	 * Depends only on the stored flag and not on BFG_RATING_ENABLED, so the menu button stays
	 * after disableRatingsPrompt.
	 */
	public boolean canShowMainMenuRateButton() {
		return !bfgSettings.getBoolean("rating_happened", false);
	}

	/**
	 * Logs the menu tap and increments its counter, then goes through rateApp, which also logs
	 * "yes".
	 */
	public void mainMenuRateApp() {
		bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
		bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_COUNT);
		rateApp();
	}

	/**
	 * Shown after the survey is submitted; both of its buttons dismiss it and clear the open flag.
	 */
	public static class ThankYouDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View dialogView = inflater.inflate(bfgUtils.getResourceId( activity, "layout", "ratings_thanks"), null);
			// Wraps the activity in the Holo theme so the dialog's styling does not depend on the
			// activity's own theme.
			final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
			final AlertDialog dialog;

			builder.setView(dialogView);

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Button button = (Button)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "positive_button"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThankYouDialogFragment.this.dismiss();
					RATINGS_PROMPT_OPEN = false;
				}
			});

			ImageButton closeButton = (ImageButton)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "close_button"));
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RATINGS_PROMPT_OPEN = false;
					ThankYouDialogFragment.this.dismiss();
				}
			});

			return dialog;
		}
	}

	/**
	 * The public view fields are filled in onCreateDialog and stay null until the dialog is built.
	 */
	public static class SurveyDialogFragment extends DialogFragment {
		public CheckBox _checkBoxConfused = null;
		public CheckBox _checkBoxNoReward = null;
		public CheckBox _checkBoxTechIssue = null;

		public EditText _editTextComments = null;

		public Button _buttonSubmit = null;

		public ScrollView _sv = null;

		/**
		 * Static, so it is shared by all survey instances and holds the result of the most recent
		 * layout pass of any of them.
		 */
		public static boolean softkeyboardIsUp = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View dialogView = inflater.inflate(bfgUtils.getResourceId( activity, "layout", "ratings_survey"), null);

			final ViewTreeObserver observer = dialogView.getViewTreeObserver();

			// a shrinking layout height means the soft keyboard has been opened
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// Tallest height seen so far. For example, a first pass at 800 stores 800 and
				// leaves the flag unchanged, a pass at 500 sets it true, and a return to 800 sets
				// it false.
				private int largestHeight = 0;

				@Override
				public void onGlobalLayout() {
					int height = dialogView.getHeight();

					if (height > largestHeight) {
						largestHeight = height;
					} else if (height < largestHeight) {
						softkeyboardIsUp = true;
					} else {
						softkeyboardIsUp = false;
					}
				}
			});

			final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
			final AlertDialog dialog;

			builder.setView(dialogView);

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// ADJUST_RESIZE makes the window shrink when the keyboard opens, which the layout
			// listener above depends on.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			TextView textViewDetailRequest = (TextView) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "textview_detail_request"));
			String str;
			// Fills the resource string with the app name and a color resource, then renders it as
			// HTML.
			str = String.format(bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder"), bfgUtils.getAppDisplayName(), bfgUtils.getColorFromRes("darkred"));
			textViewDetailRequest.setText(Html.fromHtml(str));

			_checkBoxConfused = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "checkbox_confused"));
			_checkBoxNoReward = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "checkbox_no_reward"));
			_checkBoxTechIssue = (CheckBox) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "checkbox_tech_issue"));
			_editTextComments = (EditText) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "edittext_comments"));

			_sv = (ScrollView) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "survey_scrollview"));

			_editTextComments.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// When the keyboard is not up yet, waits 500 ms for the resize and then
					// scrolls the comments field into view. Returning false lets the EditText
					// still handle the touch and take focus.
					if (!softkeyboardIsUp) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								_sv.smoothScrollTo(0, _editTextComments.getTop());
							}
						}, 500);
					}

					return false;
				}
			});

			_buttonSubmit = (Button) dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "btnSubmit"));
			_buttonSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String comments = _editTextComments.getText().toString();

					// Sends data only if a box is checked or the comment is not empty. matches("")
					// is true only for an empty string, so a comment of only spaces is still sent.
					// The thank-you dialog is shown either way.
					if ((_checkBoxConfused.isChecked() || _checkBoxNoReward.isChecked() || _checkBoxTechIssue.isChecked()) || !comments.matches("")) {

						bfgReporting.sharedInstance().sendSurveyData(_checkBoxConfused.isChecked(), _checkBoxNoReward.isChecked(), _checkBoxTechIssue.isChecked(), _editTextComments.getText().toString());
					}

					(new ThankYouDialogFragment()).show(SurveyDialogFragment.this.getFragmentManager(), "tag");
					// Submitting does not clear RATINGS_PROMPT_OPEN; the thank-you dialog's
					// buttons do.
					SurveyDialogFragment.this.dismiss();
				}
			});

			ImageButton button = (ImageButton)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "close_button"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SurveyDialogFragment.this.dismiss();
					RATINGS_PROMPT_OPEN = false;
				}
			});

			return dialog;
		}
	}

	/**
	 * Offers rate, later and no; the close button acts the same as later.
	 */
	public static class RatingsDialogFragment extends DialogFragment {
		public Button _positive_button = null;
		public Button _neutral_button = null;
		public Button _negative_button = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();

			LayoutInflater inflater = LayoutInflater.from(activity);
			final View dialogView = inflater.inflate(bfgUtils.getResourceId( activity, "layout", "ratings_prompt"), null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
			final AlertDialog dialog;

			builder.setView(dialogView);

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			TextView textView = (TextView)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "ratings_alert_text"));
			textView.setText(String.format(bfgUtils.getStringFromRes("bfgratings_alert_text"), bfgUtils.getAppDisplayName()));

			_positive_button = (Button)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "positive_button"));
			_positive_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RatingsDialogFragment.this.dismiss();
					bfgRating.sharedInstance().rateApp();
				}
			});

			_neutral_button = (Button)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "neutral_button"));
			_neutral_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bfgRating.sharedInstance().later();
					RatingsDialogFragment.this.dismiss();
				}
			});

			_negative_button = (Button)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "negative_button"));
			_negative_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the host activity so the survey opens on the same activity as this
					// prompt.
					bfgRating.sharedInstance().showSurvey(RatingsDialogFragment.this.getActivity());
					RatingsDialogFragment.this.dismiss();
				}
			});

			ImageButton button = (ImageButton)dialogView.findViewById(bfgUtils.getResourceId( activity, "id", "close_button"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bfgRating.sharedInstance().later();
					RatingsDialogFragment.this.dismiss();
				}
			});

			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();

			// Keeps the flag in step with whether the dialog is showing. When the host activity
			// stops, the flag is cleared even though the dialog remains, and it is set again when
			// the activity returns.
			RATINGS_PROMPT_OPEN = true;
		}

		@Override
		public void onStop() {
			super.onStop();

			RATINGS_PROMPT_OPEN = false;
		}
	}
}
