/*
 * Checks the share e-mail screen by logging in a fresh user and launching it directly with a body
 * and a file id, the extras the share sheet sends. The file node exists only so that the id is a
 * real one on the server. The send button is pressed repeatedly to pass its checks in order: empty
 * recipients, bad address format, blank content, and then a valid send that the backend's mail log
 * records.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import backend.BackendState;

import host.Host;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share e-mail screen, opened as the share sheet's e-mail target opens it (body and file id). */
@RunWith(RobolectricTestRunner.class)
public class FileShareActivityTest {

	private int fid;
	private FileShareActivity share;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		String user = Accounts.newUser("secret1");
		BackendState s = Host.backend().state();
		synchronized (s) {
			// Size 5 is only recorded on the node; no blob is stored.
			fid = s.addNode(user, s.user(user).rootId, "1", "a.txt", 5).id;
		}
		FileListActivityTest.logIn(user);
		Intent intent = new Intent().putExtra("body", "分享地址：http://x").putExtra("fileid", fid);
		share = Host.launch(FileShareActivity.class, intent);
	}

	/** J66: the addresses are checked, then the server is asked to mail each one and the screen closes. */
	@Test
	public void sendsMailToEachAddress() throws Exception {
		assertEquals("分享地址：http://x", FileListActivityTest.text(share.findViewById(R.id.et_content)));
		share.findViewById(R.id.btright).performClick();
		assertEquals("请输入收件人邮箱", FileListActivityTest.toast());
		// The list is refused as a whole because its second address, "nobody", isn't an e-mail
		// address.
		Accounts.type(share, R.id.et_title, "a@x.example;nobody");
		share.findViewById(R.id.btright).performClick();
		assertEquals("邮箱格式不正确，多个地址请用“;”分隔", FileListActivityTest.toast());
		Accounts.type(share, R.id.et_title, "a@x.example;b@y.example");
		// A single space counts as empty content, and the screen stays open after the refusal.
		Accounts.type(share, R.id.et_content, " ");
		share.findViewById(R.id.btright).performClick();
		assertEquals("邮件内容不能为空", FileListActivityTest.toast());
		assertFalse(share.isFinishing());
		Accounts.type(share, R.id.et_content, "看看这个");
		share.findViewById(R.id.btright).performClick();
		Host.settle(1500);
		// Only the last two mail records are compared; there is one per address split on ";", each
		// recorded as address|fid|content.
		assertEquals(Arrays.asList("a@x.example|" + fid + "|看看这个", "b@y.example|" + fid + "|看看这个"), Host.backend().mails()
				.subList(Host.backend().mails().size() - 2, Host.backend().mails().size()));
		assertEquals("邮件发送成功", FileListActivityTest.toast());
		assertTrue(share.isFinishing());
	}

	/** J67: title-left and BACK both ask before closing. */
	@Test
	public void abandonAsksFirst() throws Exception {
		// Title-left only raises the prompt without closing; BACK raises it again, and confirming
		// the latest dialog finishes the screen.
		share.findViewById(R.id.btleft).performClick();
		assertFalse(share.isFinishing());
		share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		FileListActivityTest.answer(null);
		assertTrue(share.isFinishing());
	}
}
