package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import backend.BackendState;

import com.lorsanex.vdisk.db.QueueColumn;
import com.lorsanex.vdisk.service.Queue;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Transfers.onWifi();
	}

	/** J44 upload and J45: MD5 check, multipart body, the file on the server, the queue row done, a toast. */
	@Test
	public void uploadSendsTheFileAndMarksItDone() throws Exception {
		BackendState.User user = Transfers.logIn();
		byte[] data = Transfers.bytes(30000);
		File file = Transfers.localFile("report.txt", data);
		Queue queue = Transfers.upload(file, user.rootId);
		assertEquals(4, Transfers.await(queue, 4, 5));
		BackendState.Node node = null;
		for (BackendState.Node n : Host.backend().state().nodesOf(user.loginName)) {
			if (n.fileName.equals("report.txt")) {
				node = n;
			}
		}
		assertArrayEquals(data, Host.backend().state().blob(node.blobMd5));
		assertEquals(Integer.parseInt(node.id + "666"), queue.getId());
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(QueueColumn.CONTENT_URI, null,
				"ID=?", new String[] { String.valueOf(queue.getId()) }, null);
		assertTrue(row.moveToFirst());
		assertEquals(4, row.getInt(row.getColumnIndex("STATUS")));
		row.close();
		assertEquals("report.txt上传完成", ShadowToast.getTextOfLatestToast());
	}
}
