/*
 * onResume registers the activity as the surface callback, surfaceCreated opens the camera and
 * starts preview frames, and onPause or surfaceDestroyed releases the camera again. Each frame
 * goes to onPreviewFrame. Once a link is accepted, decoded stops further frames while the dialog
 * asks for the code, and the dialog then either queues the download and finishes, or clears
 * decoded so scanning resumes.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.lorsanex.vdisk.util.StringUtil;

import java.io.IOException;

/**
 * "Scan to download" screen: shows the camera preview, decodes its frames as QR codes and, for a
 * download link of the form QuareManager.getQrCodeDownloadUrl builds, beeps, asks the extraction
 * code and queues the download of that link in TransferService.
 */
public class QRCodeActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Null whenever no camera is held, which lets closeCamera be called repeatedly.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	private SoundPool soundPool;
	private int beep;
	/**
	 * Set on the first accepted code and cleared only by the dialog's cancel button.
	 */
	private boolean decoded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// Room for one stream at a time; beep is the id that load returns and play uses.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		beep = soundPool.load(this, R.raw.beep, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		holder.addCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		holder.removeCallback(this);
		// The camera is released whenever the screen leaves the foreground, and reopened only when
		// the surface is created again.
		closeCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surface) {
		try {
			// Camera.open returns null where there is no back-facing camera; the failing call
			// below then lands in the catch and shows the toast.
			camera = Camera.open();
			camera.setPreviewDisplay(surface);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_LONG).show();
			closeCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surface) {
		closeCamera();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before release, so no frame reaches onPreviewFrame with a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Decodes one preview frame (NV21: its first width*height bytes are the luminance). */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (decoded) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop is the whole frame, unmirrored, and only the luminance plane is read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		String text;
		try {
			text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// Most frames hold no code; ReaderException covers that case, and scanning goes on
			// with the next frame.
			return;
		}
		// Only a download link of the app's own form is taken; any other code keeps scanning.
		String id = Uri.parse(text).getQueryParameter("id");
		// For id 42 the regex passes and the text must equal getQrCodeDownloadUrl("42") exactly;
		// an id like 4a, or a link with any other host or an extra parameter, is refused.
		if (id == null || !id.matches("\\d+") || !text.equals(QuareManager.getQrCodeDownloadUrl(id))) {
			return;
		}
		decoded = true;
		soundPool.play(beep, 1, 1, 0, 0, 1);
		askCode(text, Integer.parseInt(id));
	}

	/** Asks the extraction code, then queues the link with the code appended as a download. */
	private void askCode(final String url, final int id) {
		final EditText etCode = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.file_password_tip).setView(etCode)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The code is URL-encoded and appended as the link's last characters, so a
						// b becomes a%20b.
						download(url + Uri.encode(etCode.getText().toString()), id);
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						decoded = false;
					}
				}).show();
	}

	private void download(String url, int id) {
		Queue queue = new Queue();
		queue.setId(id);
		queue.setFlag(1);
		queue.setStartTime(StringUtil.getCurrentTime());
		queue.setEndTime("");
		queue.setUrl(url);
		// The file lands under the saved user's name and the id, so user amy and id 42 give
		// LOCALPATH + amy/42.
		queue.setLocalPath(AppSetting.LOCALPATH + new SharedPreferencesUtil(this).readString("username")
				+ "/" + id);
		queue.setFileType("");
		// Length 0: the service takes the reply's Content-Length.
		queue.setFileLength(0L);
		queue.setTransferSize(0L);
		queue.setStatus(0);
		ITransferService service = ((App) getApplicationContext()).getTransferService();
		try {
			// With no service bound, nothing is queued and no toast shows, yet the dialog still
			// finishes the screen.
			if (service != null) {
				service.download(queue);
				Toast.makeText(this, "已经加入到下载队列，请到下载管理查看", Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException e) {
		}
	}
}
