/*
 * Keeps named stores of byte records in app-private files. A header file named after the store
 * holds the record count, a modification count and the last-modified time, and each record lives
 * in its own file whose name adds "_" and the id. openStore hands out one shared instance per name
 * and counts opens, and close undoes one open and drops the instance from the registry at zero.
 * Record ids start at 1 and are assigned as count + 1; deleting a record removes its file but
 * leaves the count, so ids are not reused. Every change rewrites the header while holding the
 * registry lock.
 */
package com.jalrorel.game.wgames4in1;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class RecordStore {

    private String name = null;
    private int recordCount = 0;
    private int modCount = 0;
    private long lastModified = 0;
    private int openCount = 0;
    private final Vector listeners = new Vector();

    /**
     * Registry of open stores by name, and also the monitor that the record operations synchronize
     * on.
     */
    private static final Hashtable stores = new Hashtable();

    private static String fileSuffix = ".datrms";
    private static String logTag = "RS";

    /**
     * Reads an existing header and returns. A missing header is created with zero counts only when
     * create is true; otherwise ExtendedApp is thrown. Checked exceptions escape undeclared
     * through sneakyThrow.
     */
    private RecordStore(String storeName, boolean create) {
        try {
            name = storeName;
            recordCount = 0;
            modCount = 0;
            lastModified = System.currentTimeMillis();
            try {
                try {
                    FileInputStream fileIn = AppCtrl.activity.openFileInput(name + fileSuffix);
                    DataInputStream dataIn = new DataInputStream(fileIn);
                    recordCount = dataIn.readInt();
                    modCount = dataIn.readInt();
                    lastModified = dataIn.readLong();
                    dataIn.close();
                    return;
                } catch (FileNotFoundException ex) {
                    // no header yet: the store is created below if allowed
                } catch (IOException ex) {
                    throw new LoadException("" + ex.getMessage());
                }
            } catch (Exception ex) {
                throw new LoadException("constr " + ex.getMessage());
            }
            if (!create) {
                throw new ExtendedApp();
            }
            this.saveHeader();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static RecordStore openStore(String name, boolean create) {
        return RecordStore.openStore(name, create, 0);
    }

    public static RecordStore openStore(String name, boolean create, int mode) {
        // Names must be 1 to 32 characters and mode must be 0 or 1; mode has no other effect here.
        if (name == null || name.length() <= 0 || name.length() > 32 || (mode != 0 && mode != 1)) {
            throw new IllegalArgumentException();
        }
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            RecordStore store = (RecordStore) stores.get(name);
            // The first open builds the instance, reading or creating the header, inside the lock.
            // Later opens of the same name share it and add one to openCount, which each close
            // must balance.
            if (store == null) {
                store = new RecordStore(name, create);
                store.openCount = 1;
                stores.put(name, store);
            } else {
                ++store.openCount;
            }
            return store;
        }
    }

    /**
     * Callers pass type 0 after an add, 1 after a set and 2 after a delete, each with the affected
     * record id.
     */
    private void notifyListeners(int type, int id) {
        Vector v = this.listeners;
        synchronized (v) {
            int i = 0;
            while (i < this.listeners.size()) {
                this.listeners.elementAt(i);
                ++i;
            }
        }
    }

    public static void delete(String storeName) throws DefaultFont, InvalidRecordIdException {
        int recordId;
        Hashtable hashtable = stores;
        // The nested openStore, deleteRecord and close calls lock stores again, which Java's
        // reentrant monitors allow.
        synchronized (hashtable) {
            stores.get(storeName);
            // Opening with create false makes an unknown name throw. Every record file from 1 to
            // the count is then deleted.
            RecordStore store = RecordStore.openStore(storeName, false);
            recordId = 1;
            while (recordId <= store.getNumRecords()) {
                store.deleteRecord(recordId);
                ++recordId;
            }
            // openCount is forced to 1 so that close drops the instance from the registry however
            // many opens were outstanding. Holders of that instance then get DefaultFont from
            // every checked call.
            store.openCount = 1;
            store.close();
            AppCtrl.activity.deleteFile(storeName + fileSuffix);
        }
    }

    private void saveHeader() {
        try {
            try {
                // MODE_PRIVATE replaces any earlier header, which is always 16 bytes: two ints
                // then a long, big-endian.
                FileOutputStream fileOut = AppCtrl.activity.openFileOutput(name + fileSuffix, Context.MODE_PRIVATE);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(recordCount);
                dataOut.writeInt(modCount);
                dataOut.writeLong(lastModified);
                dataOut.flush();
                dataOut.close();
            } catch (IOException ex) {
                Log.e(logTag, "sRSI '" + name + "' w error!");
                throw new LoadException("" + ex.getMessage());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int readRecord(int recordId, byte[] buffer, int offset) throws LoadException {
        byte[] data = null;
        int length = 0;
        // loadRecord makes the open and id checks, so a closed store or a bad id throws before the
        // buffer is touched.
        data = loadRecord(recordId);
        if (data == null || data.length == 0) {
            length = 0;
        } else {
            // The whole record must fit in the buffer; it is copied starting at offset. An empty
            // record returns 0 and copies nothing.
            if (buffer.length - offset < data.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            System.arraycopy(data, 0, buffer, offset, data.length);
            length = data.length;
        }
        return length;
    }

    public final int addRecord(byte[] data, int offset, int numBytes) throws LoadException {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            try {
                byte[] copy = new byte[numBytes];
                System.arraycopy(data, offset, copy, 0, numBytes);
                // The record file is written before the counters move, so a failed write leaves
                // the count unchanged. With 3 records the data goes to the "_4" file and the call
                // returns 4.
                FileOutputStream fileOut = AppCtrl.activity.openFileOutput(name + fileSuffix + "_" + (recordCount + 1), Context.MODE_PRIVATE);
                fileOut.write(copy);
                fileOut.flush();
                fileOut.close();
                ++recordCount;
                ++modCount;
                lastModified = System.currentTimeMillis();
                saveHeader();
                notifyListeners(0, recordCount);
                // Read under the lock, so each caller gets the id of its own record.
                return recordCount;
            } catch (Exception ex) {
                // Every failure here surfaces as LoadException, including a bad offset or length
                // in arraycopy.
                throw new LoadException("aR " + ex.getMessage());
            }
        }
    }

    public final void close() throws DefaultFont {
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            if (openCount <= 0) {
                throw new DefaultFont();
            }
            --openCount;
            // Once the count reaches zero, the next openStore builds a fresh instance that rereads
            // the header.
            if (openCount <= 0) {
                stores.remove(name);
                listeners.removeAllElements();
            }
        }
    }

    public final void deleteRecord(int recordId) throws DefaultFont, InvalidRecordIdException {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        if (recordId <= 0 || recordId > recordCount) {
            throw new InvalidRecordIdException();
        }
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            // Only the record file is removed and recordCount is unchanged. The id still passes
            // the range checks, but loadRecord on it then throws LoadException because the file is
            // missing.
            AppCtrl.activity.deleteFile(name + fileSuffix + "_" + recordId);
            ++modCount;
            lastModified = System.currentTimeMillis();
            saveHeader();
            notifyListeners(2, recordId);
        }
    }

    /**
     * Replaces the whole record file with numBytes of data taken from offset.
     */
    public final void setRecord(int recordId, byte[] data, int offset, int numBytes) throws LoadException {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        // The id checks throw InvalidRecordIdException directly, outside the try that wraps write
        // failures.
        if (recordId <= 0 || recordId > recordCount) {
            throw new InvalidRecordIdException();
        }
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            try {
                // Opening with MODE_PRIVATE truncates the old file, so a shorter record leaves no
                // trailing bytes.
                FileOutputStream fileOut = AppCtrl.activity.openFileOutput(name + fileSuffix + "_" + recordId, Context.MODE_PRIVATE);
                fileOut.write(data, offset, numBytes);
                fileOut.flush();
                fileOut.close();
                ++modCount;
                lastModified = System.currentTimeMillis();
                saveHeader();
                notifyListeners(1, recordId);
            } catch (Exception ex) {
                throw new LoadException("sR " + ex.getMessage());
            }
        }
    }

    public final int getNumRecords() throws DefaultFont {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        return recordCount;
    }

    public final int getRecordSize(int recordId) throws DefaultFont, InvalidRecordIdException {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        if (recordId <= 0 || recordId > recordCount) {
            throw new InvalidRecordIdException();
        }
        int recordSize = 0;
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            try {
                // A missing record file reports length 0, so a deleted id gives size 0. Any
                // exception also leaves 0.
                recordSize = (int) AppCtrl.activity.getFileStreamPath(name + fileSuffix + "_" + recordId).length();
            } catch (Exception e) {
            }
        }
        return recordSize;
    }

    public final int getMaxSize() throws DefaultFont {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        // A fixed 10485760 bytes (10 MiB); nothing in this class compares record sizes against it.
        return 10485760;
    }

    public final byte[] loadRecord(int recordId) throws LoadException {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        if (recordId <= 0 || recordId > recordCount) {
            throw new InvalidRecordIdException();
        }
        Hashtable hashtable = stores;
        synchronized (hashtable) {
            byte[] data = null;
            try {
                FileInputStream fileIn = AppCtrl.activity.openFileInput(name + fileSuffix + "_" + recordId);
                DataInputStream dataIn = new DataInputStream(fileIn);
                // The array is sized from available() before readFully fills it.
                data = new byte[dataIn.available()];
                dataIn.readFully(data);
                dataIn.close();
                return data;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw new LoadException("gR FNF " + ex.getMessage());
            } catch (Exception ex) {
                throw new LoadException("gR " + ex.getMessage());
            }
        }
    }

    public final int getNextRecordId() throws DefaultFont {
        if (openCount <= 0) {
            throw new DefaultFont();
        }
        // This is the id the next addRecord will return, since deletions never lower recordCount.
        return recordCount + 1;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
