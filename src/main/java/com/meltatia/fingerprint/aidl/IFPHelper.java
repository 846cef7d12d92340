/*
 * Defines the binder contract of the fingerprint helper app for template comparison,
 * identification and format conversion. Stub turns an incoming transaction back into a call of its
 * own abstract methods and writes the result into the reply; Proxy does the reverse, writing the
 * arguments into a Parcel and reading the reply. Both sides must use the same transaction codes,
 * the same interface token and the same order of reads and writes, or arguments land in the wrong
 * parameters.
 */
package com.meltatia.fingerprint.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface of the terminal's fingerprint helper app, written as the AIDL compiler
 * would write it: a Stub that the helper's service extends, and a Proxy that calls a helper in
 * another process.
 */
public interface IFPHelper extends IInterface {

    /**
     * Compares two ISO 19794-2 templates; the lower the score, the more alike.
     */
    int compare(byte[] template1, byte[] template2) throws RemoteException;

    /**
     * The indexes of the candidates that match the target with a score below threshold, at most
     * candidatesRequested of them.
     */
    int[] identifyFmds(byte[] target, List candidates, int threshold, int candidatesRequested)
            throws RemoteException;

    byte[] convertFormat(byte[] data, int srcFormat, int outFormat) throws RemoteException;

    int compareByFormat(byte[] data1, int format1, byte[] data2, int format2) throws RemoteException;

    abstract class Stub extends Binder implements IFPHelper {
        private static final String DESCRIPTOR = "com.meltatia.fingerprint.aidl.IFPHelper";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION; the range check in onTransact assumes
         * compare is the lowest and compareByFormat the highest.
         */
        static final int TRANSACTION_compare = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_identifyFmds = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_convertFormat = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_compareByFormat = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that asInterface in the same process
            // finds it through queryLocalInterface and calls it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IFPHelper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, with no parceling; a binder from
            // another process gets wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFPHelper) {
                return (IFPHelper) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION asks for the interface name; it is answered with the
            // descriptor and no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's default handling instead of the switch.
            if (code < TRANSACTION_compare || code > TRANSACTION_compareByFormat) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token that Proxy.request writes first; enforceInterface throws
            // SecurityException when it names another interface.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_compare: {
                    // Java evaluates arguments left to right, so the first read is template1,
                    // matching the order in which Proxy.compare writes them.
                    int result = compare(data.createByteArray(), data.createByteArray());
                    // writeNoException comes before the result, because Proxy's readException
                    // reads that header first.
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_identifyFmds: {
                    byte[] target = data.createByteArray();
                    // readArrayList needs a class loader to rebuild the elements that Proxy wrote
                    // with writeList.
                    List candidates = data.readArrayList(getClass().getClassLoader());
                    int[] result = identifyFmds(target, candidates, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    break;
                }
                case TRANSACTION_convertFormat: {
                    byte[] result = convertFormat(data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    break;
                }
                // After the range check only TRANSACTION_compareByFormat is left; the reads go
                // data1, format1, data2, format2, as Proxy writes them.
                default: {
                    byte[] data1 = data.createByteArray();
                    int format1 = data.readInt();
                    int result = compareByFormat(data1, format1, data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
            }
            return true;
        }

        private static class Proxy implements IFPHelper {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every request starts with the interface token, which onTransact checks before it
             * reads any argument.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the request and returns the reply, which the caller reads and recycles.
             */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                // On success the caller owns the reply; on a failure it is recycled here and the
                // exception rethrown, and the request is recycled in every case.
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes the call synchronous, waiting for the reply; readException
                    // rethrows an exception that the helper wrote.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Recycles the reply once the one int is read, so the Parcel must not be touched
             * afterwards.
             */
            private int readInt(Parcel reply) {
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public int compare(byte[] template1, byte[] template2) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(template1);
                data.writeByteArray(template2);
                return readInt(transact(TRANSACTION_compare, data));
            }

            @Override
            public int[] identifyFmds(byte[] target, List candidates, int threshold,
                                      int candidatesRequested) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(target);
                data.writeList(candidates);
                data.writeInt(threshold);
                data.writeInt(candidatesRequested);
                Parcel reply = transact(TRANSACTION_identifyFmds, data);
                // createIntArray gives null when the helper wrote a null array.
                int[] result = reply.createIntArray();
                reply.recycle();
                return result;
            }

            @Override
            public byte[] convertFormat(byte[] dataBuffer, int srcFormat, int outFormat)
                    throws RemoteException {
                Parcel data = request();
                data.writeByteArray(dataBuffer);
                data.writeInt(srcFormat);
                data.writeInt(outFormat);
                Parcel reply = transact(TRANSACTION_convertFormat, data);
                byte[] result = reply.createByteArray();
                reply.recycle();
                return result;
            }

            @Override
            public int compareByFormat(byte[] data1, int format1, byte[] data2, int format2)
                    throws RemoteException {
                Parcel data = request();
                data.writeByteArray(data1);
                data.writeInt(format1);
                data.writeByteArray(data2);
                data.writeInt(format2);
                return readInt(transact(TRANSACTION_compareByFormat, data));
            }
        }
    }
}
