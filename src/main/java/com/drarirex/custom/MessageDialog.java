/*
 * Shows a modal message dialog that is titled with the app name and sized to the full display. The
 * one-button form only closes when OK is tapped. The two-button form closes on either button, and
 * for the second button it then calls the caller's listener. Any exception while the dialog is
 * being built is logged at info level, and the dialog is then never shown.
 */
package com.drarirex.custom;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarirex.R;

public class MessageDialog {

	/**
	 * act supplies the title string and the display metrics; message is shown as given.
	 */
	public static void showMessageDialog(Activity act, String message){

		try {
			final Dialog dialog = new Dialog(act, R.style.dialog_message);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog__message);

			WindowManager.LayoutParams p = dialog.getWindow()
					.getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// Width and height are set to the display's pixel size, e.g. 1080 by 2340 on a
			// 1080x2340 display, so the dialog window covers the whole screen.
			p.height = dm.heightPixels;
			p.width = dm.widthPixels;
			dialog.getWindow().setAttributes(p);

			TextView tv = dialog
					.findViewById(R.id.lblTitle);
			tv.setText(act.getString(R.string.app_name));

			tv = dialog.findViewById(R.id.lblMsg);
			tv.setText(message);

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			};

			tv = dialog.findViewById(R.id.tvOK);
			tv.setText("OK");
			tv.setOnClickListener(listener);

			dialog.show();
		} catch (Exception ex) {
			Log.i("Error", ex.toString());
		}

	}

	/**
	 * btn1 labels the tvCancel view, which only closes; btn2 labels tvOK, which closes and then
	 * runs btn2OnclickListener.
	 */
	public static void showMessageDialogTwoButton(Activity act, String message, String btn1, String btn2,
									View.OnClickListener  btn2OnclickListener){

		try {
			final Dialog dialog = new Dialog(act, R.style.dialog_message);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog__message_two_button);

			WindowManager.LayoutParams p = dialog.getWindow()
					.getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			p.height = dm.heightPixels;
			p.width = dm.widthPixels;
			dialog.getWindow().setAttributes(p);

			TextView tv = dialog
					.findViewById(R.id.lblTitle);
			tv.setText(act.getString(R.string.app_name));

			tv = dialog.findViewById(R.id.lblMsg);
			tv.setText(message);

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			};
			tv = dialog.findViewById(R.id.tvCancel);
			tv.setText(btn1);
			tv.setOnClickListener(listener);

			View.OnClickListener listener2 = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is cancelled before the caller's listener runs, and v passed on
					// is the tvOK view.
					dialog.cancel();
					btn2OnclickListener.onClick(v);
				}
			};

			tv = dialog.findViewById(R.id.tvOK);
			tv.setText(btn2);

			tv.setOnClickListener(listener2);

			dialog.show();
		} catch (Exception ex) {
			Log.i("Error", ex.toString());
		}

	}

}
