// Billing stand-in for the UnionPay payment plugin (com.unionpay): no money moves. startPay opens the
// stand-in pay screen (com.unionpay.uppay.PayActivity) for result, which answers like the real plugin
// in onActivityResult (request code 10, extra "pay_result") with "cancel", i.e. unpaid, always.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {

	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_FOUND = -1;
	public static final int REQUEST_CODE = 10;

	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		if (!(context instanceof Activity))
			return PLUGIN_NOT_FOUND;
		// There is no check for an installed plugin: any Activity gets PLUGIN_VALID, and any other
		// Context gets PLUGIN_NOT_FOUND.
		Intent intent = new Intent(context, PayActivity.class).putExtra("tn", tn).putExtra("mode", mode);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		return PLUGIN_VALID;
	}
}
