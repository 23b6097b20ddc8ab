package com.fensalio.cordova;

import android.app.ProgressDialog;
import android.content.Context;

public class ViewUtils {

	/**
	 * Shows a progress dialog that the user cannot cancel and returns it.
	 */
	public static ProgressDialog getTaskProgressDialog(Context context)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static void dismissProgressDialog(ProgressDialog dialog)
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
