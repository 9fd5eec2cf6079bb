/*
 * Tests the QR scanner screen against the booted backend. setUp gives one owner two public files
 * with the extraction code 1234 and logs in a second user. openScanner reaches the scanner from
 * the homepage grid and fires the preview surface's callbacks so the camera preview starts.
 * showCode draws a QR code into a camera frame, and enterCode answers the extraction-code dialog.
 * Downloads are checked through TransferService's queue, the files under LOCALPATH and the
 * broadcasts the app sends.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.GridView;

import backend.BackendState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorsanex.vdisk.constant.AppAction;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

	/**
	 * The contents of both shared files.
	 */
	private static final byte[] DATA = "shared by code".getBytes();

	private String user;
	/**
	 * Backend ids of the two shared files, filled in by setUp.
	 */
	private int[] fileIds = new int[2];

	/** A logged-in user and two public files of another user, readable with the code 1234. */
	@Before
	public void setUp() throws Exception {
		Host.boot();
		String owner = Accounts.newUser("secret1");
		BackendState state = Host.backend().state();
		// The nodes are built under the state's lock.
		synchronized (state) {
			for (int i = 0; i < fileIds.length; i++) {
				BackendState.Node n = state.addNode(owner, state.user(owner).rootId, "1", i + ".txt", DATA.length);
				// The stored blob's md5 links the node to DATA.
				n.blobMd5 = state.putBlob(DATA);
				n.publicUrl = "http://vdisk.vendor.example/s/abc" + i;
				n.accessPsw = "1234";
				fileIds[i] = n.id;
			}
		}
		// A second user, not the owner, so the download is of another user's public file.
		user = Accounts.newUser("secret1");
		Accounts.logIn(user, "secret1");
	}

	private String link(int i) {
		// The link is built with the app's own QuareManager from the file id.
		return QuareManager.getQrCodeDownloadUrl(String.valueOf(fileIds[i]));
	}

	private static ITransferService service() {
		return ((App) RuntimeEnvironment.getApplication()).getTransferService();
	}

	private File local(int i) {
		// Where a download for the logged-in user lands: LOCALPATH, then the user, "/" and the
		// file id.
		return new File(AppSetting.LOCALPATH + user + "/" + fileIds[i]);
	}

	/** Opens the scanner from the homepage grid, as the user does, with the preview surface ready. */
	private QRCodeActivity openScanner() throws Exception {
		HomepageActivity home = Host.launch(HomepageActivity.class, new Intent());
		((GridView) home.findViewById(R.id.mgridview)).performItemClick(null, 2, 2);
		QRCodeActivity scanner = (QRCodeActivity) Host.follow(home);
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// The surface callbacks are called by hand, and the activity starts the camera preview
		// inside surfaceCreated.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera"));
		assertTrue(camera.isPreviewing());
		assertEquals(holder, camera.getPreviewDisplay());
		// Dialogs are reset so that getLatestDialog later sees only dialogs raised by scanning.
		// The assertNull in the second test relies on this.
		ShadowDialog.reset();
		return scanner;
	}

	/** Shows the scanner's camera a frame (NV21) holding this text as a QR code. */
	private static void showCode(QRCodeActivity scanner, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		// The code is drawn at the preview size so it fills the whole frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes.
		// For example, 640x480 gives 307200 + 153600 = 460800. Only the luminance is written, with
		// dark modules 0 and light ones 255.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		// Delivers the frame to the scanner's preview callback, as the camera would.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	private void enterCode(String code) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请输入提取码", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits so the download, or its refusal, can run.
		Host.settle(2000);
	}

	/** J19: a scanned download link beeps, asks the code and downloads the file through TransferService. */
	@Test
	public void scannedLinkIsDownloaded() throws Exception {
		// Wi-Fi-only is switched off so the download isn't held back.
		new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).saveActive("onlywifi", false);
		QRCodeActivity scanner = openScanner();
		showCode(scanner, link(0));
		SoundPool sounds = ReflectionHelpers.getField(scanner, "soundPool");
		// A successful decode plays the beep.
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep));
		enterCode("1234");
		// With the right code the scanner closes, and the downloaded bytes match DATA.
		assertTrue(scanner.isFinishing());
		assertArrayEquals(DATA, Files.readAllBytes(local(0).toPath()));
		assertTrue(ShadowToast.showedToast(fileIds[0] + "下载完成"));
	}

	/**
	 * J19 rules: other codes keep the scanner looking; with Wi-Fi-only on and no Wi-Fi the download
	 * waits; a wrong extraction code is reported.
	 */
	@Test
	public void otherCodesWifiGateAndWrongCode() throws Exception {
		QRCodeActivity scanner = openScanner();
		// A URL with an id but not built as the app's link is ignored, and so is plain text, so no
		// dialog appears.
		showCode(scanner, "http://example.com/?id=" + fileIds[0] + "&password=");
		showCode(scanner, "hello");
		assertNull(ShadowDialog.getLatestDialog());
		showCode(scanner, link(0));
		enterCode("1234");
		// Wi-Fi-only is left at its default here, so the queued task keeps status 0 and nothing is
		// written.
		assertEquals(0, service().getQueueList().get(0).getStatus());
		assertFalse(local(0).exists());

		// Wi-Fi-only is turned off before opening a new scanner for the second file.
		new SharedPreferencesUtil(scanner).saveActive("onlywifi", false);
		scanner = openScanner();
		showCode(scanner, link(1));
		enterCode("9999");
		Intent refused = null;
		// Keeps the last DOWNLOAD_PWD_ERROR broadcast, whose name extra holds the file id.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (AppAction.DOWNLOAD_PWD_ERROR.equals(sent.getAction())) {
				refused = sent;
			}
		}
		assertEquals(String.valueOf(fileIds[1]), refused.getStringExtra("name"));
		// length() is 0 for a missing file too, so this covers a file that is absent as well as
		// one that is empty.
		assertFalse(local(1).length() > 0);
	}
}
