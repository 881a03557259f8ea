/*
 * Builds the game-data install panel in code and shows it either inside a dark AlertDialog or as
 * an activity's full-screen content. Both create and activity construct a Panel, which holds a
 * header, a height-capped scrolling body with the status line and an optional error card, and a
 * row of buttons. Callers fill that row with Panel.actions, passing Action values made by primary,
 * secondary or quiet. During an install the caller calls progress repeatedly, then complete and
 * status; these switch between the lazily built progress box and the error card. All sizes are
 * given in dp and converted with the display density.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Panels for the game data install, shown as dialogs or as a full-screen activity view. */
final class MobileCacheUi {
	/**
	 * Opaque ARGB palette shared by the dialog and activity modes; BACKGROUND is reused for the
	 * error card and for the text on primary buttons.
	 */
	private static final int BACKGROUND = 0xFF101613;
	private static final int CARD = 0xFF1C2520;
	private static final int LINE = 0xFF354333;
	private static final int TEXT = 0xFFECF3E9;
	private static final int SECONDARY = 0xFFADB9AC;
	private static final int ACCENT = 0xFFB4D993;

	/**
	 * Button styles read by Panel.actions: PRIMARY gets an ACCENT fill with dark text, SECOND a
	 * dark fill with an outline, and QUIET a transparent fill with SECONDARY text.
	 */
	private static final int PRIMARY = 1;
	private static final int SECOND = 2;
	private static final int QUIET = 3;

	/**
	 * One button description: its label, style kind and an optional callback; a null run still
	 * dismisses the owning dialog when clicked.
	 */
	static final class Action {
		final String title;
		final int kind;
		final Runnable run;

		Action(String title, int kind, Runnable run) {
			this.title = title;
			this.kind = kind;
			this.run = run;
		}
	}

	private MobileCacheUi() {
	}

	static Action primary(String title, Runnable run) {
		return new Action(title, PRIMARY, run);
	}

	static Action secondary(String title, Runnable run) {
		return new Action(title, SECOND, run);
	}

	static Action quiet(String title, Runnable run) {
		return new Action(title, QUIET, run);
	}

	/**
	 * Rounds dp to pixels; at density 2.625, 16dp becomes 42px and 1dp becomes 3px.
	 */
	private static int dp(Activity activity, float value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Picks the Russian strings when the language of MobileAndroid.startupLocale is "ru"; every
	 * other language gets English.
	 */
	private static boolean russian(Activity activity) {
		return MobileAndroid.startupLocale(activity).getLanguage().equals("ru");
	}

	/**
	 * Rounded rectangle in the given color, with the radius in dp; stroke adds a 1dp LINE outline.
	 */
	private static GradientDrawable shape(Activity activity, int color, int radius, boolean stroke) {
		GradientDrawable result = new GradientDrawable();
		result.setColor(color);
		result.setCornerRadius(dp(activity, radius));
		if (stroke) {
			result.setStroke(dp(activity, 1f), LINE);
		}
		return result;
	}

	/**
	 * Shared label factory; dropping the font padding and adding 2dp plus a 1.06 line multiplier
	 * keeps the spacing the same from label to label.
	 */
	private static TextView text(Activity activity, String value, int sizeSp, int color, boolean bold) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(sizeSp);
		view.setTextColor(color);
		view.setFontFeatureSettings("kern");
		view.setIncludeFontPadding(false);
		view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		view.setLineSpacing(dp(activity, 2f), 1.06f);
		return view;
	}

	private static LinearLayout.LayoutParams row(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	/**
	 * Same as create, but also shows the dialog; the returned dialog is already visible.
	 */
	static AlertDialog show(Activity activity, String title, String status, String warning,
			String error, boolean cancelable, Action... actions) {
		AlertDialog dialog = create(activity, title, status, warning, error, cancelable, actions);
		dialog.show();
		return dialog;
	}

	/**
	 * The panel's own card is the visible frame, so the dialog view is added with zero spacing and
	 * the window is restyled only in onShow, after the window exists.
	 */
	static AlertDialog create(Activity activity, String title, String status, String warning,
			String error, boolean cancelable, Action... actions) {
		Panel panel = new Panel(activity, title, status, warning, error);
		AlertDialog dialog = new AlertDialog.Builder(activity,
				android.R.style.Theme_Material_Dialog_NoActionBar)
				.setCancelable(cancelable)
				.create();
		dialog.setView(panel.view, 0, 0, 0, 0);
		panel.actions(dialog, actions);
		// The window background is made transparent so only the rounded card shows; the dim is set
		// to 0.65 and the decor padding and foreground are removed.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface unused) {
				Window window = dialog.getWindow();
				if (window == null) {
					return;
				}
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.getDecorView().setPadding(0, 0, 0, 0);
				window.getDecorView().setForeground(null);
				WindowManager.LayoutParams attrs = window.getAttributes();
				attrs.dimAmount = 0.65f;
				window.setAttributes(attrs);
				window.setGravity(Gravity.CENTER);
				// Width is 620dp or the screen width minus a 32dp margin, whichever is smaller: on
				// a 1080px screen at density 2.625 that is min(1628, 996) = 996px.
				int horizontalMargin = dp(activity, 32f);
				window.setLayout(Math.min(dp(activity, 620f),
						activity.getResources().getDisplayMetrics().widthPixels - horizontalMargin),
						WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});
		return dialog;
	}

	/**
	 * Makes the panel the activity's whole content, centered on a BACKGROUND frame. No dialog is
	 * involved, so the caller should pass null to Panel.actions; its buttons then run their
	 * callbacks without dismissing anything.
	 */
	static Panel activity(final Activity activity, String title, String status, String warning,
			String error) {
		FrameLayout root = new FrameLayout(activity);
		root.setBackgroundColor(BACKGROUND);
		final Panel panel = new Panel(activity, title, status, warning, error);
		// Leaves a 48dp total side margin here, against 32dp for the dialog, because the root
		// frame adds its own inset padding.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Math.min(dp(activity, 620f),
						activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 48f)),
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		root.addView(panel.view, params);
		root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
				// API 30+ reads system bars and cutout; older versions use the system window insets.
				int left;
				int top;
				int right;
				int bottom;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					int[] values = Insets30.edges(insets);
					left = values[0];
					top = values[1];
					right = values[2];
					bottom = values[3];
				} else {
					left = insets.getSystemWindowInsetLeft();
					top = insets.getSystemWindowInsetTop();
					right = insets.getSystemWindowInsetRight();
					bottom = insets.getSystemWindowInsetBottom();
				}
				// Padding is 16dp on the sides and 12dp at the top and bottom, plus the inset on
				// each edge; the insets are returned unconsumed.
				view.setPadding(dp(activity, 16f) + left, dp(activity, 12f) + top,
						dp(activity, 16f) + right, dp(activity, 12f) + bottom);
				return insets;
			}
		});
		activity.getWindow().setStatusBarColor(BACKGROUND);
		activity.getWindow().setNavigationBarColor(BACKGROUND);
		// These flags lay the content out under the status and navigation bars, which is why the
		// insets listener has to pad the root.
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		activity.setContentView(root);
		// Request an insets pass for the new content view.
		root.requestApplyInsets();
		return panel;
	}

	// Separate class so the API 30 inset methods are only resolved on API 30 and later.
	private static final class Insets30 {
		/**
		 * Returns the insets as left, top, right, bottom, combining the system bars with any
		 * display cutout.
		 */
		static int[] edges(WindowInsets insets) {
			int types = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
			Insets values = insets.getInsets(types);
			return new int[] { values.left, values.top, values.right, values.bottom };
		}
	}

	/**
	 * Owns one panel view tree. The progress widgets stay null until beginProgress first runs, and
	 * detailCard stays null unless an error was given.
	 */
	static final class Panel {
		final Activity activity;
		final LinearLayout view;
		final LinearLayout body;
		final TextView status;
		private View detailCard;
		final LinearLayout actions;
		/**
		 * True when the screen is narrower than 480dp; buttons then stack vertically and span the
		 * full width.
		 */
		private final boolean narrow;
		/**
		 * Height limit for the scrolling body, so the header and buttons stay on screen.
		 */
		private final int maximumBody;
		private LinearLayout progressBox;
		private ProgressBar progress;
		private TextView progressAmount;
		private TextView progressStage;
		private TextView progressFile;

		Panel(Activity activity, String title, String initialStatus, String warning, String error) {
			this.activity = activity;
			int width = activity.getResources().getDisplayMetrics().widthPixels;
			int height = activity.getResources().getDisplayMetrics().heightPixels;
			narrow = width < dp(activity, 480f);
			int chrome = dp(activity, narrow ? 270f : 176f);
			// 85% of the screen height minus room for the header and buttons, with a 64dp floor.
			// Example: a 2400px-high, 1080px-wide screen at 2.625 is narrow, so 2040 - 709 =
			// 1331px.
			maximumBody = Math.max(dp(activity, 64f), (int) (height * 0.85f) - chrome);

			view = new LinearLayout(activity);
			view.setOrientation(LinearLayout.VERTICAL);
			int compactPadding = dp(activity, 24f);
			view.setPadding(compactPadding, dp(activity, 20f), compactPadding,
					dp(activity, 16f));
			view.setBackground(shape(activity, CARD, 24, true));
			view.setElevation(dp(activity, 8f));

			TextView eyebrow = text(activity,
					russian(activity) ? "RESIDENT EVIL 4  /  ДАННЫЕ ИГРЫ" : "RESIDENT EVIL 4  /  GAME DATA",
					10, ACCENT, true);
			eyebrow.setLetterSpacing(0.10f);
			view.addView(eyebrow, row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView heading = text(activity, title, 23, TEXT, true);
			LinearLayout.LayoutParams headingParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			headingParams.topMargin = dp(activity, 9f);
			headingParams.bottomMargin = dp(activity, 16f);
			view.addView(heading, headingParams);

			// Replaces the parent's height spec with AT_MOST maximumBody, so a long status or
			// error scrolls instead of pushing the buttons off screen.
			ScrollView scrollView = new ScrollView(activity) {
				@Override
				protected void onMeasure(int widthSpec, int heightSpec) {
					super.onMeasure(widthSpec,
							View.MeasureSpec.makeMeasureSpec(maximumBody,
									View.MeasureSpec.AT_MOST));
				}
			};
			scrollView.setFillViewport(false);
			scrollView.setClipToPadding(false);
			scrollView.setVerticalScrollBarEnabled(false);
			body = new LinearLayout(activity);
			body.setOrientation(LinearLayout.VERTICAL);
			status = text(activity, initialStatus, 14, SECONDARY, false);
			body.addView(status, row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The error card is built only for a non-empty error; a warning is shown only inside
			// it, so a warning given without an error never appears.
			if (error != null && !error.isEmpty()) {
				LinearLayout detail = new LinearLayout(activity);
				detailCard = detail;
				detail.setOrientation(LinearLayout.VERTICAL);
				detail.setPadding(dp(activity, 14f), dp(activity, 12f), dp(activity, 14f),
						dp(activity, 12f));
				detail.setBackground(shape(activity, BACKGROUND, 14, true));
				if (warning != null) {
					TextView warningView = text(activity, warning, 10, ACCENT, true);
					warningView.setLetterSpacing(0.06f);
					LinearLayout.LayoutParams warningParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					warningParams.bottomMargin = dp(activity, 7f);
					detail.addView(warningView, warningParams);
				}
				TextView errorView = text(activity, error, 12, TEXT, false);
				errorView.setTypeface(Typeface.MONOSPACE);
				// The error text is selectable so it can be copied, and it wraps instead of
				// scrolling sideways.
				errorView.setTextIsSelectable(true);
				errorView.setHorizontallyScrolling(false);
				detail.addView(errorView, row(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams errorParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				errorParams.topMargin = dp(activity, 14f);
				body.addView(detail, errorParams);
			}
			scrollView.addView(body);
			view.addView(scrollView, row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			actions = new LinearLayout(activity);
			// End gravity keeps wide-screen buttons right-aligned in a horizontal row.
			actions.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams actionParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			actionParams.topMargin = dp(activity, 18f);
			view.addView(actions, actionParams);
		}

		/**
		 * Replaces any earlier buttons, so it can be called again with a new set. Buttons after
		 * the first get an 8dp gap, above them when narrow and to the left otherwise.
		 */
		void actions(final AlertDialog dialog, final Action... values) {
			actions.removeAllViews();
			for (final Action action : values) {
				Button button = new Button(activity);
				button.setText(action.title);
				button.setTextSize(13);
				button.setAllCaps(false);
				button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				button.setTextColor(action.kind == PRIMARY ? BACKGROUND
						: (action.kind == SECOND ? TEXT : SECONDARY));
				button.setMinHeight(dp(activity, 48f));
				button.setMinimumHeight(dp(activity, 48f));
				button.setMinimumWidth(0);
				button.setMinWidth(0);
				button.setPadding(dp(activity, 16f), dp(activity, 8f), dp(activity, 16f), dp(activity, 8f));
				int fill = action.kind == PRIMARY ? ACCENT
						: (action.kind == SECOND ? 0xFF29372C : Color.TRANSPARENT);
				// Only SECOND buttons get an outline. The white rounded mask clips the ripple to
				// the button's corners.
				GradientDrawable background = shape(activity, fill, 14, action.kind == SECOND);
				RippleDrawable ripple = new RippleDrawable(
						ColorStateList.valueOf(0x28FFFFFF), background,
						shape(activity, Color.WHITE, 14, false));
				button.setBackground(ripple);
				// Clearing the tint and the state animator keeps the theme from recoloring the
				// custom background or adding an elevation effect when pressed.
				button.setBackgroundTintList(null);
				button.setStateListAnimator(null);
				LinearLayout.LayoutParams params = row(narrow ? ViewGroup.LayoutParams.MATCH_PARENT
						: ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if (actions.getChildCount() > 0) {
					if (narrow) {
						params.topMargin = dp(activity, 8f);
					} else {
						params.leftMargin = dp(activity, 8f);
					}
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View unused) {
						// The finally block dismisses the dialog even if the callback throws; the
						// exception still propagates after the dismiss.
						try {
							if (action.run != null) {
								action.run.run();
							}
						} finally {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}
				});
				actions.addView(button, params);
			}
		}

		/**
		 * A complete status is drawn in a warm red tone; it hides the progress box and shows the
		 * error card again if either exists.
		 */
		void status(String value, boolean complete) {
			status.setText(value);
			status.setTextColor(complete ? 0xFFE7B7A7 : SECONDARY);
			if (progressBox != null && complete) {
				progressBox.setVisibility(View.GONE);
			}
			if (detailCard != null && complete) {
				detailCard.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Disabled buttons are dimmed to 45% opacity as well as made unclickable.
		 */
		void enabled(boolean value) {
			for (int index = 0; index < actions.getChildCount(); ++index) {
				actions.getChildAt(index).setEnabled(value);
				actions.getChildAt(index).setAlpha(value ? 1f : 0.45f);
			}
		}

		/**
		 * Hides the error card, then either reshows the existing progress box or builds it once
		 * and appends it after the status. Repeat calls add no more views.
		 */
		void beginProgress() {
			if (detailCard != null) {
				detailCard.setVisibility(View.GONE);
			}
			if (progress != null) {
				progressBox.setVisibility(View.VISIBLE);
				return;
			}
			progressBox = new LinearLayout(activity);
			progressBox.setOrientation(LinearLayout.VERTICAL);
			body.addView(progressBox, row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			progressStage = text(activity,
					russian(activity) ? "Распаковка и проверка" : "Extracting and verifying",
					14, TEXT, true);
			LinearLayout.LayoutParams stageParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			stageParams.topMargin = dp(activity, 18f);
			progressBox.addView(progressStage, stageParams);
			progressFile = text(activity, "", 11, SECONDARY, false);
			progressFile.setTypeface(Typeface.MONOSPACE);
			LinearLayout.LayoutParams fileParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fileParams.topMargin = dp(activity, 7f);
			progressBox.addView(progressFile, fileParams);

			progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			// The bar runs from 0 to 1000 so progress can report tenths of a percent.
			progress.setMax(1000);
			GradientDrawable percentTrack = shape(activity, LINE, 5, false);
			GradientDrawable percentFill = shape(activity, ACCENT, 5, false);
			// ProgressBar finds its layers by the background and progress ids; the ClipDrawable
			// reveals the ACCENT fill from the left in proportion to the level.
			LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] { percentTrack,
					new ClipDrawable(percentFill, Gravity.LEFT, ClipDrawable.HORIZONTAL) });
			progressDrawable.setId(0, android.R.id.background);
			progressDrawable.setId(1, android.R.id.progress);
			progress.setProgressDrawable(progressDrawable);
			LinearLayout.LayoutParams progressParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
					dp(activity, 7f));
			progressParams.topMargin = dp(activity, 14f);
			progressBox.addView(progress, progressParams);

			progressAmount = text(activity, "0%", 12, ACCENT, true);
			LinearLayout.LayoutParams amountParams = row(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			amountParams.topMargin = dp(activity, 8f);
			progressBox.addView(progressAmount, amountParams);
		}

		void progress(int entry, long current, long total) {
			// Calling beginProgress first ensures the widgets exist. total must not be zero,
			// because the long division would throw. Example: 750,000,000 of 3,000,000,000 gives
			// 250, shown as 25%.
			beginProgress();
			// Capped at 99.9% until complete() sets the bar to full.
			int permille = (int) Math.min(999L, current * 1000L / total);
			// Even when current equals total, the bar stops at 999 and shows 99%.
			progress.setProgress(permille);
			progressFile.setText(MobileCache.NAMES[entry]);
			// The Russian locale also switches the gigabyte decimals to a comma separator, for
			// example "0,75 / 3,00 ГБ".
			Locale locale = russian(activity) ? new Locale("ru") : Locale.US;
			progressAmount.setText(String.format(locale, "%d%%  ·  %.2f / %.2f %s  ·  %d/2",
					permille / 10, current / 1_000_000_000d, total / 1_000_000_000d,
					russian(activity) ? "ГБ" : "GB", entry + 1));
			// The stage label switches to the finishing text only when current equals total
			// exactly.
			progressStage.setText(current == total
					? (russian(activity) ? "Завершение установки…" : "Finishing installation…")
					: (russian(activity) ? "Распаковка и проверка" : "Extracting and verifying"));
		}

		/**
		 * Does nothing if progress was never started; otherwise fills the bar to 1000 and shows
		 * 100%.
		 */
		void complete() {
			if (progress != null) {
				progress.setProgress(1000);
				progressAmount.setText("100%");
				progressStage.setText(russian(activity)
						? "Проверка завершена" : "Verification complete");
			}
		}
	}
}
