/*
 * Contract between the transfer service and its callers. Callers queue, pause, cancel and retry
 * Queue entries and read the live list. The binder part only hands the local object across,
 * through attachInterface and queryLocalInterface.
 */
package com.lorsanex.vdisk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Interface of the transfer service, written in the shape of aidl output. The service runs in the
 * app process and callers work on its live Queue objects, so only the local Stub is supported:
 * asInterface returns the Stub itself and there is no remote Proxy.
 */
public interface ITransferService extends IInterface {

	public void upload(Queue up) throws RemoteException;

	public void download(Queue down) throws RemoteException;

	public boolean isRunning(int fileid) throws RemoteException;

	public List<Queue> getQueueList() throws RemoteException;

	public void cancelQueue(int id) throws RemoteException;

	public void pauseQueue(int id) throws RemoteException;

	public Queue getQueue(int id) throws RemoteException;

	public boolean clearQueueList(int index) throws RemoteException;

	public void firstGetFileInfo() throws RemoteException;

	public void retryQueue(int id) throws RemoteException;

	public void getQueueListFromDb() throws RemoteException;

	public void pauseQueueList() throws RemoteException;

	/**
	 * Binder base of the service. Binder's own onTransact answers the interface and ping
	 * transactions; no method calls are marshalled across processes.
	 */
	public static abstract class Stub extends Binder implements ITransferService {

		/**
		 * The same value is used by attachInterface and queryLocalInterface. If the two ever
		 * differ, asInterface returns null.
		 */
		private static final String DESCRIPTOR = "com.lorsanex.vdisk.service.ITransferService";

		public Stub() {
			// Registers this object as the binder's local interface, which is what lets
			// queryLocalInterface return it.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the Stub behind a binder of this process, or null for null or for a binder of
		 * another process.
		 */
		public static ITransferService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Gives null for a proxy binder from another process, so a remote caller gets null and
			// not a usable service.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ITransferService) {
				return (ITransferService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
