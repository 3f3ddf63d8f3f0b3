/*
 * The store's in-app billing service (API version 3) as the app reaches it: the Binder interface that the AIDL
 * compiler writes for IInAppBillingService.aidl. The app binds the service and calls it through this interface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Both ends of the Binder channel share this interface: Stub is implemented by a service, and
 * Proxy, returned by asInterface for a binder in another process, forwards each call.
 */
public interface IInAppBillingService extends IInterface
{
	/** Local-side stub: a service implements it; asInterface gives callers a proxy for a remote one. */
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		/**
		 * Written first into each request by the proxy and checked by enforceInterface on receipt,
		 * so both sides must use exactly this string; it is also the reply to
		 * INTERFACE_TRANSACTION.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/**
		 * Codes follow the order of the methods from FIRST_CALL_TRANSACTION; proxy and service
		 * must number them alike, so reordering shifts the meaning of every later code.
		 */
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub()
		{
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
			// it when the caller runs in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Casts an IBinder into this interface, generating a proxy if needed. */
		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// A same-process binder yields the object itself, and calls run as plain method calls
			// without parcels; otherwise a Proxy marshals each call.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService)
			{
				return (IInAppBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Each case reads arguments in exactly the order the Proxy writes them, calls the
			// implementation, then writes the no-exception header and the result; unknown codes go
			// to Binder's default handling.
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_isBillingSupported:
				{
					// Throws SecurityException on a mismatched token. It must come before the
					// reads, because the token precedes the arguments in the parcel.
					data.enforceInterface(DESCRIPTOR);
					int result = this.isBillingSupported(data.readInt(), data.readString(), data.readString());
					// Proxy.call runs readException before reading the result, so without this
					// header the reply would be misread.
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_getSkuDetails:
				{
					data.enforceInterface(DESCRIPTOR);
					Bundle result = this.getSkuDetails(data.readInt(), data.readString(), data.readString(), readBundle(data));
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_getBuyIntent:
				{
					data.enforceInterface(DESCRIPTOR);
					Bundle result = this.getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_getPurchases:
				{
					data.enforceInterface(DESCRIPTOR);
					Bundle result = this.getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_consumePurchase:
				{
					data.enforceInterface(DESCRIPTOR);
					int result = this.consumePurchase(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * A null-marked bundle: an int of 0 means null, and any other value means a bundle
		 * follows. It pairs with writeBundle, so a null skusBundle travels as the single int 0 and
		 * arrives as null.
		 */
		static Bundle readBundle(Parcel parcel)
		{
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		static void writeBundle(Parcel parcel, Bundle bundle)
		{
			if (bundle != null)
			{
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			}
			else
			{
				parcel.writeInt(0);
			}
		}

		/** Remote-side proxy: marshals each call into a Binder transaction. */
		private static class Proxy implements IInAppBillingService
		{
			private final IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Sends the request synchronously and rethrows any exception the service recorded. On
			 * success the caller owns the reply and must recycle it, as intReply and bundleReply
			 * do. On failure the reply is recycled here, and data is always recycled, so callers
			 * must not touch data after this call.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException
			{
				Parcel reply = Parcel.obtain();
				try
				{
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				}
				catch (RemoteException | RuntimeException e)
				{
					reply.recycle();
					throw e;
				}
				finally
				{
					data.recycle();
				}
			}

			/**
			 * Writes the header common to every request; each method then appends its own
			 * arguments in the order the matching onTransact case reads them.
			 */
			private Parcel start(int apiVersion, String packageName)
			{
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			/**
			 * Recycles the reply even if the read throws.
			 */
			private static int intReply(Parcel reply)
			{
				try
				{
					return reply.readInt();
				}
				finally
				{
					reply.recycle();
				}
			}

			private static Bundle bundleReply(Parcel reply)
			{
				try
				{
					return readBundle(reply);
				}
				finally
				{
					reply.recycle();
				}
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				return intReply(call(TRANSACTION_isBillingSupported, data));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				return bundleReply(call(TRANSACTION_getSkuDetails, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return bundleReply(call(TRANSACTION_getBuyIntent, data));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return bundleReply(call(TRANSACTION_getPurchases, data));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				return intReply(call(TRANSACTION_consumePurchase, data));
			}
		}
	}

	/** Returns RESULT_OK (0) if the given API version and item type ("inapp") are supported. */
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** Details of the products named in skusBundle's "ITEM_ID_LIST": "RESPONSE_CODE" and "DETAILS_LIST" (JSON strings). */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** Starts buying sku: "RESPONSE_CODE" and "BUY_INTENT", the PendingIntent of the store's purchase screen. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** The items owned: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST", "INAPP_CONTINUATION_TOKEN". */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** Consumes the purchase with the given token, so that the item is no longer owned; returns the response code. */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
