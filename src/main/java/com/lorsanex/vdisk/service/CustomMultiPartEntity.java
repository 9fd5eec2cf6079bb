/*
 * Wraps the multipart body so that writing it reports progress. writeTo slips a counting stream
 * between the entity and the real output, and that stream calls the listener after each write with
 * the running byte total.
 */
package com.lorsanex.vdisk.service;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart upload body that reports its progress: while it is written, the listener gets the
 * number of bytes written so far, multipart headers included.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made on each writeTo call, so a retried write counts from zero again.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public static interface ProgressListener {
		/**
		 * @param num
		 *            bytes written so far (cumulative)
		 */
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;

		private long transferred;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			// Runs on the writing thread after every chunk, so a slow listener slows the upload
			// itself.
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			// Single-byte writes count too, so the reported total matches the bytes actually sent.
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
