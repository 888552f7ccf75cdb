/*
 * Builds AlertDialogs styled with the app's resources. Every public show method ends in
 * buildAndShowDialog. That method sets the title, either a custom view or a message, and up to
 * three buttons whose text starts as a single space. Its show listener then replaces each button's
 * icon and label with DialogButton values or fixed defaults. After showing, styleDialog recolours
 * the message, buttons and title and sets the background. A dialog with neither a negative nor a
 * neutral button closes itself after a timeout, unless that timeout is zero or less.
 */
package com.evsanix.android.memory.meister;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.decoding.BitmapUtil;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.ImageButton;

public class DialogUtils {
	static class StateFlag{
		boolean enabled = false;
	}
	
	/**
	 * A click listener that also carries an icon resource and a label, which buildAndShowDialog
	 * reads in onShow when a button's listener is a DialogButton. The no-argument form gives
	 * btn_ok_shadow with an empty label, which leaves the button text at the single space.
	 */
	public static abstract class DialogButton implements DialogInterface.OnClickListener{
		int iconRes;
		String label="";
		
		public DialogButton() {
			this(R.drawable.btn_ok_shadow, "");
		}

		
		public DialogButton(int icon, String text) {
			this.iconRes = icon;
			this.label = text;
		}
		
		
	}
	
	/**
	 * Filled by buildAndShowDialog when one is passed in, so a caller can close that dialog later;
	 * dismiss does nothing until then.
	 */
	public static class DialogHolder{
		Dialog dialog;
		
		public void dismiss(){
			if(dialog != null){
				dialog.dismiss();
			}
		}
	}
	public static void showInfoDialog(final Activity activity, int logoRes, int backgroundRes, String title, String text, int... timeoutOpt){
		// Returns without showing anything for a null, destroyed or finishing activity.
		if(activity == null || activity.isDestroyed() ||  activity.isFinishing()){
			return;
		}
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View infoLayout = inflater.inflate(R.layout.info_dialog, null);
		 
		ImageButton img = (ImageButton)infoLayout.findViewById(R.id.infomsg_logo);
		img.setup(activity, logoRes, 0.2f, 0.0f, false, false, true);
		TextView msg = (TextView)infoLayout.findViewById(R.id.infomsg_text);
		msg.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
		TextViewStyler.applyDefaultStyle(msg);
		msg.setShadowLayer(0, 0, 0,R.color.text_shadow);
		msg.setText(Html.fromHtml(text), BufferType.SPANNABLE);
		// Defaults to 3000 ms here rather than the 5000 ms used in buildAndShowDialog; the first
		// extra argument replaces it. For example, passing 0 keeps the dialog open until the user
		// cancels it.
		int timeout = 3000;
		if(timeoutOpt != null && timeoutOpt.length > 0){
			timeout = timeoutOpt[0];
		}
		// No listeners are passed, so the dialog has no buttons and the timeout branch always
		// runs.
		buildAndShowDialog(activity, infoLayout, backgroundRes, title, "", null, null, null, null, timeout);
	}
	
 

    public static void showUpgradeDialog(final Activity activity, String title, String message){
		if(activity == null || activity.isDestroyed() ||  activity.isFinishing()){
			return;
		}

		// In onShow, this icon replaces btn_ok_shadow and this label replaces the default OK text.
		DialogButton btn = new DialogButton(R.drawable.btn_fullstate_plus, "enable Full"){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The activity that started this one receives RESULT_OPEN_PURCHASE as its result
				// code.
				activity.setResult(MainActivity.RESULT_OPEN_PURCHASE);
				activity.finish();
			}
		};
		// Only a positive button exists, so the dialog closes itself after 10000 ms if it is not
		// tapped.
		showDialog(activity, R.drawable.gradient_gold_white, title, message, btn, 10000);

	}

	/**
	 * Each lookup is null-checked because a dialog may lack a message, a given button or a title.
	 * Positive text is green, negative red and neutral blue. The title is 1.5 times
	 * AppSettings.textSize, truncated, so 30 gives 45. A backgroundRes of 0 or less leaves the
	 * window background unchanged.
	 */
	public static void styleDialog(Dialog dialog, int backgroundRes){
		TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
		if(msgView != null){
			TextViewStyler.applyDefaultStyle(msgView);
		}
		TextView button1View = (TextView) dialog.findViewById(android.R.id.button1);
		if(button1View != null){
			TextViewStyler.applyDefaultStyle(button1View);
			button1View.setTextColor(Color.rgb(80,170,0));
		}
		TextView button2View = (TextView) dialog.findViewById(android.R.id.button2);
		if(button2View != null){
			TextViewStyler.applyDefaultStyle(button2View);
			button2View.setTextColor(Color.RED);
		}
		TextView button3View = (TextView) dialog.findViewById(android.R.id.button3);
		if(button3View != null){
			TextViewStyler.applyDefaultStyle(button3View);
			button3View.setTextColor(Color.BLUE);
		}
		TextView titleView = (TextView) dialog.findViewById(R.id.alertTitle);
		if(titleView != null){
			TextViewStyler.applyStyleWithSize(titleView, (int)(AppSettings.textSize*1.5f));
			titleView.setTextColor(Color.DKGRAY);
		}
 
		if (backgroundRes > 0){
			dialog.getWindow().setBackgroundDrawableResource(backgroundRes);
		}
	}

	/**
	 * Shows a single positive button; with no timeout argument, the dialog closes after 5000 ms.
	 */
	public static void showDialog(final Context context, int backgroundRes, String title, String msg, final DialogInterface.OnClickListener buttonAction, int... timeoutOpt) {
		buildAndShowDialog(context, null, backgroundRes, title, msg, buttonAction, null, null,null,  timeoutOpt);
	}


	/**
	 * Adds an OK button that only dismisses; its default DialogButton supplies the OK icon but
	 * leaves the text as a single space.
	 */
	public static void showMessageDialog(final Context context, int backgroundRes, String title, String msg, int... timeoutOpt){
		buildAndShowDialog(context, null, backgroundRes, title, msg, 
						new DialogButton(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						}, 
						null, null, null,  timeoutOpt);
	}

	public static void showTitleDialog(final Context context, int backgroundRes, String title,int... timeoutOpt){
		showMessageDialog(context, backgroundRes, title, "", timeoutOpt);
	}

	public static void buildAndShowDialog(final Context context, final View infoLayout, int backgroundRes, String title, String msg, 
		final DialogInterface.OnClickListener positiveAction, 
		final DialogInterface.OnClickListener negativeAction, 
		final DialogInterface.OnClickListener neutralAction, 
		DialogHolder dialogHolder, 
		int... timeoutOpt) {
		// The builder is used only to create the dialog; title, content and buttons are then set
		// on the dialog itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    final AlertDialog dialog = builder.create();
	    dialog.setTitle(title);
		if (dialogHolder != null) {
			dialogHolder.dialog = dialog;
		}
	    // A custom view takes precedence, and msg is ignored whenever infoLayout is given.
	    if (infoLayout != null){
			dialog.setView(infoLayout);
		} else {
			dialog.setMessage(msg);
		}
		if(positiveAction != null){
	    	// Each button gets a single space as its label; onShow replaces it only when a
	    	// non-empty label is supplied.
	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE,  " ", positiveAction);
		}
		if(negativeAction != null){
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE,  " ", negativeAction);
    	}

		if(neutralAction != null){
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL,  " ", neutralAction);
		}

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			private void styleButton(int which, int icon, String text){
				Button btn = dialog.getButton(which);
				// The icon height is a quarter of the decor view's height at show time; for
				// example, 600 px gives 150 px.
				int iconHeight = (int)(dialog.getWindow().getDecorView().getHeight()*0.25f);
				if (icon > 0) {
					Drawable iconDrawable = BitmapUtil.resizeDrawable(context.getResources(),
							ContextCompat.getDrawable(context, icon), iconHeight);
					// setCompoundDrawables draws nothing without bounds, so the bounds are set to
					// the resized drawable's intrinsic size.
					iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
					btn.setCompoundDrawables(iconDrawable, null, null, null);
				}
				if (text != null && text.length() > 0){
					btn.setText(text);
				}
			}

			@Override
			public void onShow(DialogInterface arg0) {
				// Plain listeners get the defaults OK, NO and Cancel with matching icons. A
				// DialogButton overrides both, and if its label is empty, the single space stays.
				if (positiveAction != null) {
					int icon = R.drawable.btn_ok_shadow;
					String text = "OK";
					if (positiveAction instanceof DialogButton) {
						icon = ((DialogButton)positiveAction).iconRes;
						text = ((DialogButton)positiveAction).label;
					}
					styleButton(AlertDialog.BUTTON_POSITIVE, icon, text);
				}
				if (negativeAction != null) {
					int icon = R.drawable.btn_no;
					String text = "NO";
					if (negativeAction instanceof DialogButton) {
						icon = ((DialogButton)negativeAction).iconRes;
						text = ((DialogButton)negativeAction).label;
					}
					styleButton(AlertDialog.BUTTON_NEGATIVE, icon, text);
				}
				if (neutralAction != null) {
					int icon = R.drawable.btn_cancel;
					String text = "Cancel";
					if (neutralAction instanceof DialogButton) {
						icon = ((DialogButton)neutralAction).iconRes;
						text = ((DialogButton)neutralAction).label;
					}
					styleButton(AlertDialog.BUTTON_NEUTRAL, icon, text);
				}
			}
		});
	    dialog.show();
		// styleDialog runs after show because it looks up the message, button and title views of
		// the displayed dialog.
		styleDialog(dialog, backgroundRes);
		// if there is no negativeAction associated with the dialog then a timeout can be applied which will close the dialog
		// automatically
		if (negativeAction == null && neutralAction == null){
			// The default is 5000 ms; the first extra argument overrides it, and a value of zero
			// or less turns auto-close off.
			int timeout = 5000;
			if(timeoutOpt != null && timeoutOpt.length > 0){
				timeout = timeoutOpt[0];
			}
			if(timeout > 0){
				// new Handler() binds to the calling thread's Looper, so this method has to run on
				// a thread that has one, normally the main thread.
				Handler handler = new Handler();
				final Runnable  r = new Runnable() {
					@Override
					public void run() {
						// isShowing skips the dismiss when the dialog has already been closed some
						// other way.
						if(dialog.isShowing()){
							dialog.dismiss();
						}
					}
				};
				// when the user closes immediately via OK or Cancel, then the handler must be stopped by stopping the
				// runnable injected with postDelayed ...
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							handler.removeCallbacks(r);
						}
					});

				handler.postDelayed(r, timeout);
			}
		}
	}
}
