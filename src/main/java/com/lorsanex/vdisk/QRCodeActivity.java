package com.lorsanex.vdisk;

import android.app.Activity;
import android.os.Bundle;

/**
 * "Scan to download" screen. For now it only shows the qrcode layout; the camera scanner comes
 * later.
 */
public class QRCodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
	}
}
