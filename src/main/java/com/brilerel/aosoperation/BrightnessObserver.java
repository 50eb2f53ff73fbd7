package com.brilerel.aosoperation;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Content observer that, on each change, passes the content resolver of BrightNessReceiver.context
 * to BrightNessReceiver.isAutoBrightness. That context must be set before a change arrives.
 */
final class BrightnessObserver extends ContentObserver {

	BrightnessObserver(Handler handler) {
		super(handler);
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
        BrightNessReceiver.isAutoBrightness(BrightNessReceiver.context.getContentResolver());
	}
}
