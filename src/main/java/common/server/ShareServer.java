/*
 * Runs a single process-wide HTTP server and gives each accepted socket its own handler thread.
 * start binds a ServerSocket (port 1234 first, then any free port) and launches a ListenThread
 * that accepts connections. setMode decides whether new connections get the shared-files handler
 * or the web share handler, building the file lists on a pool thread. stop closes the listening
 * socket, interrupts the listen thread and closes every handler registered so far. running is set
 * by the listen thread, cleared by start and stop, and checked by the accept loop.
 */
package common.server;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.message.FileMessage;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.StatsLogger;

import org.base.lib.thread.ThreadPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ShareServer {

    /**
     * Created on the first getInstance call.
     */
    private static ShareServer instance;
    private static final String TAG = ShareServer.class.getSimpleName();

    /**
     * Reset to 1234 by each fresh start, then replaced by the port actually bound.
     */
    public int port = 1234;
    /**
     * Becomes true only once the listen thread begins its loop.
     */
    public boolean running;

    private ServerSocket serverSocket;
    private ListenThread listenThread;
    // stop() runs on the caller and again on the listen thread as it ends: a copy-on-write set
    // lets both walk it.
    private CopyOnWriteArraySet<HttpRequestHandler> clients = new CopyOnWriteArraySet<HttpRequestHandler>();

    private ShareServer() {
    }

    public static ShareServer getInstance() {
        return instance != null ? instance : (instance = new ShareServer());
    }

    /**
     * If a server is already running with both a socket and a thread, the current port is
     * returned. Otherwise any leftovers are torn down and a new bind is attempted. failCount runs
     * from 0 to 5, so there are six attempts: one on 1234 and five on port 0. After that, the
     * method returns -1.
     */
    public final int start() {
        if (!running || serverSocket == null || listenThread == null) {
            // running is cleared first, so a pending accept in the old thread breaks out instead
            // of retrying.
            running = false;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
            }
            if (listenThread != null) {
                listenThread.interrupt();
                // Clearing the field keeps the old thread's finally block from calling stop on the
                // new server.
                listenThread = null;
            }

            port = 1234;
            int failCount = 0;
            while (failCount <= 5) {
                try {
                    serverSocket = new ServerSocket(port);
                    // After a bind on port 0, this reads back the port the system assigned.
                    port = serverSocket.getLocalPort();
                    listenThread = new ListenThread();
                    listenThread.start();
                    return port;
                } catch (IOException ioe) {
                    // retry on any free port
                    port = 0;
                    failCount++;
                }
            }
            return -1;
        }
        
        return port;
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends the listen loop. serverSocket
     * becomes null only if close succeeded. listenThread is kept, but with running false the next
     * start rebuilds everything.
     */
    public final void stop() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (Exception e) {
            }
        }
        if (listenThread != null) {
            listenThread.interrupt();
        }
        for (HttpRequestHandler c : clients) {
            c.close();
        }
        clients.clear();
    }

    /**
     * Does nothing without a listen thread or when the mode is unchanged. In mode 1 the lists are
     * built on a pool thread, and until that job publishes them new connections still get
     * WebShareHandler.
     */
    public final void setMode(final int mode) {
        if (listenThread != null) {
            final ListenThread thread = listenThread;
            if (mode == thread.mode) return;

            thread.mode = mode;
            if (mode == 1) {
                Runnable job = new Runnable() {
                    @Override
                    public void run() {
                        // Works on a shallow copy of the peer list.
                        ArrayList<BaseItem> items = (ArrayList<BaseItem>) DeviceRoomManager.getInstance().peers.clone();
                        ArrayList<FileTransferItem> fts = new ArrayList<FileTransferItem>();
                        for (BaseItem item : items) {
                            ArrayList<FileTransferItem> ftis = FileMessage.createMessages(item);
                            if (ftis.size() > 0) {
                                fts.addAll(ftis);
                            }
                        }
                        SparseArray<ArrayList<FileTransferItem>> byType = new SparseArray<ArrayList<FileTransferItem>>();
                        SparseIntArray intArray = new SparseIntArray();
                        long totalSize = 0;
                        for (FileTransferItem fti : fts) {
                            int type = fti.type;
                            // SparseIntArray.get returns 0 for a missing key, so the first item of
                            // a type stores 1, the next stores 2, and so on.
                            intArray.put(type, intArray.get(type) + 1);
                            ArrayList<FileTransferItem> filesByType = byType.get(type);
                            if (filesByType == null) {
                                filesByType = new ArrayList<FileTransferItem>();
                                byType.put(type, filesByType);
                            }
                            filesByType.add(fti);
                            totalSize += fti.size;
                        }
                        // The lists are fully built before being assigned. The listen thread uses
                        // them only when both are non-null.
                        thread.filesByType = byType;
                        thread.shareFiles = fts;
                        
                        StatsLogger.EventBuilder eventBuilder = new StatsLogger.EventBuilder("event_shareLocalInfo");
                        String summary = IntentHelper.buildCountSummary(intArray, 
                                TheApplication.instance);
                        eventBuilder.put("content", summary);
                        eventBuilder.put("total_size", CommonUtils.formatFileSize(totalSize));
                        eventBuilder.send();
                    }
                };
                ThreadPool.getInstance().execute(job);
            } else {
                // The mode is left as set, but with the lists cleared every new connection gets
                // WebShareHandler.
                thread.shareFiles = null;
                thread.filesByType = null;
            }
        }
    }

    /**
     * Accept loop for one server socket. The fields below are read each time a handler is created.
     */
    final class ListenThread extends Thread {

        // 1 serves the shared-files page, anything else the web share page
        int mode = 0;
        ArrayList<FileTransferItem> shareFiles;
        SparseArray<ArrayList<FileTransferItem>> filesByType;
        
        /**
         * Dropping the lists here also makes handler selection fall back to WebShareHandler.
         */
        @Override
        public final void interrupt() {
            super.interrupt();
            this.shareFiles = null;
            this.filesByType = null;
        }

        @Override
        public final void run() {
            try {
                running = true;
                while (running && !isInterrupted() && serverSocket != null) {
                    Socket s;
                    try {
                        // Blocks until a client connects or stop closes the socket.
                        s = serverSocket.accept();
                    } catch (IOException e) {
                        if (running) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    HttpRequestHandler handler;
                    try {
                        // The lists are passed in when the handler is created, so a later setMode
                        // does not change handlers that already exist.
                        if (mode == 1
                                && this.shareFiles != null && this.filesByType != null) {
                            handler = new ShareLocalHandler(s, this.shareFiles, this.filesByType);
                        } else {
                            handler = new WebShareHandler(s);
                        }
                    } catch (IOException e) {
                        try {
                            s.close();
                        } catch (IOException ce) {
                        }
                        // One client's failure leaves the server listening while it is running.
                        if (running) {
                            continue;
                        }
                        // The server was stopped, so the exception is rethrown to the outer catch
                        // to leave the loop.
                        throw e;
                    }
                    // Registered so stop can close it. Handlers are removed only when stop clears
                    // the whole set.
                    clients.add(handler);
                    handler.start();
                }
            } catch (IOException ioe) {
                // a handler could not open the socket streams
            } finally {
                // Any exit from the loop stops the whole server and closes every handler, unless a
                // later start() has already replaced this thread.
                if (listenThread == this) {
                    ShareServer.this.stop();
                    running = false;
                }
            }
        }
    }
}
