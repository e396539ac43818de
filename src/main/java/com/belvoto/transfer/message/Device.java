/*
 * Describes a peer device and moves it between three forms: JSON exchanged with peers, rows in the
 * device content provider, and live connection state. The JSON constructor reads the same keys
 * that toJson writes. save upserts a row by uuid, and loadAll and countAll read rows back.
 * sendMessage queues writes on the open TextChannel. Within this class, only save writes
 * last_connect_time, and only when connectTimePending is set. A device reaches loadAll only after
 * such a save, and markNotNew relies on rowId having been filled by save or loadAll first.
 */
package com.belvoto.transfer.message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.db.TranslateDeviceContentProvider;
import com.belvoto.transfer.network.TextChannel;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.SendCallback;
import common.server.ShareServer;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class Device implements Serializable {

    /**
     * Shared formatters used by loadAll to build lastConnectLabel: HH:mm for a connection made
     * today, yyyy/MM/dd for any earlier day.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy/MM/dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm");

    public String uuid;
    // 消息通道连接端口
    public int textChannelPort;
    public String clientID;
    public int  webSharePort;
    /**
     * Primary key of this device's row in the device provider. It stays -1 until save or loadAll
     * fills it, and markNotNew uses it as its row filter.
     */
    public int rowId = -1;
    public String lastMessage;
    public int lastHistoryId = 0;
    public boolean ready = true;
    /**
     * Changed only through setAttached, so that attachTime is stamped on each false-to-true
     * transition.
     */
    private boolean attached = false;
    /**
     * One-shot flag consumed by save: when set, the next save writes the current wall-clock time
     * as last_connect_time and clears the flag.
     */
    public boolean connectTimePending;
    public TextChannel connection;
    public boolean readyTransfer = false;
    public boolean hasRequestConnectionConfirm = false;
    public int sendCount = 0;
    public int receiveCount = 0;
    /**
     * 该设备是否是新增设备
     */
    public boolean isNew;
    public boolean mTemp;
    public boolean group;

    /**
     * 设置为附加状态的时间
     */
    public long attachTime;

    public String name;
    public String ssid;
    public int photo;

    public boolean inRoom;
    public boolean connected;
    public String address;
    public boolean sameNet;
    public long lastConnectTime;
    /**
     * Set only by loadAll from lastConnectTime: the time of day if that time falls on the current
     * day, otherwise the date.
     */
    public String lastConnectLabel;
    /**
     * Read from the FUN key and carried over by copyFrom, while toJson always sends false for FUN
     * whatever this holds.
     */
    private boolean forceUpdateNearby;
    public int versionCode;

    public Device (String name, int photo) {
        this.name = name;
        this.photo = photo;
    }

    public Device (String name, String ssid, int photoIndex) {
        this.name = name;
        this.ssid = ssid;
        this.photo = photoIndex;
    }

    /**
     * Missing keys fall back to the optString, optInt and optBoolean defaults (empty string, 0,
     * false), so a partial payload still builds a Device. ssid is not part of the JSON form, and
     * the port key fills textChannelPort.
     */
    public Device (JSONObject json) {
        this.name = json.optString ("name");
        this.address = json.optString ("address");
        this.photo = json.optInt ("photo");
        this.sameNet = json.optBoolean ("sameNet");
        this.forceUpdateNearby = json.optBoolean ("FUN");
        this.uuid = json.optString ("uuid");
        this.clientID = json.optString ("clientID");
        this.textChannelPort = json.optInt ("port");
        this.versionCode = json.optInt ("versionCode");
        webSharePort = json.optInt ("webSharePort");
        group = json.optBoolean ("group");
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object.
     */
    public Device (String json) throws JSONException {
        this (new JSONObject (json));
    }

    /**
     * A null argument on either side gives false. Otherwise the same instance or equal uuids
     * match, and because TextUtils.equals treats two nulls as equal, two devices that both lack a
     * uuid also match.
     */
    public static boolean sameDevice (Device oldDevice, Device newDevice) {
        return oldDevice != null && newDevice != null
                && (oldDevice == newDevice
                || (TextUtils.equals (oldDevice.uuid, newDevice.uuid)));
    }

    /**
     * Calling this again with the current value does nothing, so attachTime keeps the first attach
     * and is not refreshed. uptimeMillis is a boot-relative clock, so attachTime compares only
     * with other uptime readings.
     */
    public final void setAttached (boolean attached) {
        if (this.attached != attached) {
            this.attached = attached;
            if (attached) {
                attachTime = SystemClock.uptimeMillis ();
            }
        }
    }

    /**
     * Writes into the caller's object instead of returning one. An empty uuid is replaced by
     * AppConstants.appKey, and an empty clientID by the id stored in RegPrefs. If both ids are
     * empty, the clientID key is left out, which the JSON constructor reads back as an empty
     * string.
     */
    public final void toJson (JSONObject json) throws JSONException {
        json.put ("name", name);
        json.put ("address", address);
        json.put ("photo", photo);
        json.put ("sameNet", sameNet);
        json.put ("FUN", false);
        json.put ("uuid", !TextUtils.isEmpty (uuid) ? uuid : AppConstants.appKey);
        final String id;
        if (!TextUtils.isEmpty (clientID)) {
            id = clientID;
        } else {
            id = RegPrefs.getClientId (TheApplication.instance);
        }
        if (!TextUtils.isEmpty (id)) {
            json.put ("clientID", id);
        }
        json.put ("port", textChannelPort);
        json.put ("versionCode", versionCode);
        json.put ("webSharePort", webSharePort);
        json.put ("group", group);
    }

    @Override
    public final String toString () {
        return "Device{" +
                "uuid='" + uuid + '\'' +
                ", clientID='" + clientID + '\'' +
                ", textChannelPort=" + textChannelPort +
                ", webSharePort=" + webSharePort +
                ", mAttached=" + attached +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", ssid='" + ssid + '\'' +
                ", sameNet=" + sameNet +
                ", inRoom=" + inRoom +
                ", readyTransfer=" + readyTransfer +
                ", hasRequestConnectionConfirm=" + hasRequestConnectionConfirm +
                ", forceUpdateNearby=" + forceUpdateNearby +
                ", photoIndex=" + photo +
                ", isNew=" + isNew +
                ", mTemp=" + mTemp +
                ", group=" + group +
                ", versionCode=" + versionCode +
                '}';
    }

    /**
     * Copies identity and display fields only. clientID, webSharePort, rowId, the connection, the
     * flags and the transfer counters keep this object's own values.
     */
    public final void copyFrom (Device info) {
        name = info.name;
        photo = info.photo;
        forceUpdateNearby = info.forceUpdateNearby;
        textChannelPort = info.textChannelPort;
        address = info.address;
        uuid = info.uuid;
        versionCode = info.versionCode;
        sameNet = info.sameNet;
        group = info.group;
        ssid = info.ssid;
    }

    /**
     * Does nothing when no connection is open. Otherwise the write runs later on the channel's
     * executor rather than on the calling thread, so this method returns before the message is
     * written.
     */
    public final void sendMessage (final Message2 message) {
        if (connection == null) {
            return;
        }
        final TextChannel channel = connection;
        Runnable writeTask = new Runnable () {

            @Override
            public void run () {
                // Uses the connection that was current when the task was queued.
                TextChannel target = channel;
                SendCallback callback = null;
                // A channel whose output stream is null gets nothing written.
                if (target.outputStream != null) {
                    try {
                        message.write (target.outputStream);
                    } catch (IOException e) {
                        if (callback != null) {
                            callback.onFailed ();
                        }
                    }
                } else if (callback != null) {
                    callback.onFailed ();
                }
            }
        };
        channel.executor.submit (writeTask);
    }

    /**
     * Returns devices ordered by last_connect_time ascending and skips rows where it is 0. With
     * loadValidOnly, a device is kept only if the history row named by its last_history_id exists,
     * and lastMessage is filled from that row. Any exception stops the scan and returns the
     * devices gathered so far.
     */
    public static ArrayList<Device> loadAll (Context context, boolean loadValidOnly) {
        ArrayList < Device > devices = new ArrayList<> ();
        ContentResolver resolver = context.getContentResolver ();
        Cursor cursor = null;
        try {
            cursor = resolver.query (
                    TranslateDeviceContentProvider.CONTENT_URI,
                    new String[]{"_id", "name", "photo", "uuid", "last_connect_time", "last_history_id", "client_id", "new"},
                    "last_connect_time!=0",
                    null,
                    "last_connect_time");
            if (cursor != null && cursor.moveToFirst ()) {
                int index;
                Calendar curTime = new GregorianCalendar ();
                do {
                    // index acts as a found flag. It is reset to 0 for each row and set to 1 once
                    // the history row is found, and rows still at 0 are dropped when loadValidOnly
                    // is set.
                    index = 0;
                    Device info = new Device (cursor.getString (1),
                            Integer.valueOf (cursor.getString (2)));
                    info.rowId = cursor.getInt (0);
                    info.uuid = cursor.getString (3);
                    info.lastConnectTime = cursor.getLong (4);
                    long time = info.lastConnectTime;
                    Calendar connectTime = new GregorianCalendar ();
                    connectTime.setTimeInMillis (time);
                    // Compares calendar fields in the default time zone. For example, a connection
                    // at 09:05 on the current day gets the label 09:05, while one from an earlier
                    // day gets a yyyy/MM/dd label.
                    boolean today = connectTime.get (Calendar.YEAR) == curTime.get (Calendar.YEAR)
                            && connectTime.get (Calendar.MONTH) == curTime.get (Calendar.MONTH)
                            && connectTime.get (Calendar.DAY_OF_YEAR) == curTime.get (Calendar.DAY_OF_YEAR);
                    info.lastConnectLabel = today
                            ? timeFormat.format (new Date (time))
                            : dateFormat.format (new Date (time));
                    int lastHistoryId = cursor.getInt (5);
                    info.clientID = cursor.getString (6);
                    info.isNew = cursor.getInt (7) == 1;
                    if (loadValidOnly) {
                        Cursor historyCursor = null;
                        try {
                            historyCursor = resolver.query (
                                    TransferHistoryContentProvider.CONTENT_URI,
                                    new String[]{"msg_type", "data", "type"},
                                    "_id=" + lastHistoryId,
                                    null,
                                    null);
                            if (historyCursor != null && historyCursor.moveToFirst ()) {
                                index = 1;
                                switch (historyCursor.getInt (0)) {
                                    // 这两种消息直接保存内容
                                    case 1:
                                    case 2:
                                        info.lastMessage = historyCursor.getString (1);
                                        break;

                                    // For other message types, the label comes from the file type
                                    // column. An unlisted type leaves lastMessage null, but the
                                    // device is still kept because its history row was found.
                                    default: {
                                        // 文件类别对应的显示名称
                                        int fileMsg = -1;
                                        switch (historyCursor.getInt (2)) {
                                            case 16:
                                            case 17: {
                                                fileMsg = R.string.file;
                                                break;
                                            }
                                            case 18: {
                                                fileMsg = R.string.doc;
                                                break;
                                            }
                                            case 12: {
                                                fileMsg = R.string.picture;
                                                break;
                                            }
                                            case 14: {
                                                fileMsg = R.string.app;
                                                break;
                                            }
                                            case 11: {
                                                fileMsg = R.string.video;
                                                break;
                                            }
                                            case 15: {
                                                fileMsg = R.string.contact;
                                                break;
                                            }
                                            case 13: {
                                                fileMsg = R.string.music;
                                                break;
                                            }
                                        }
                                        if (fileMsg != -1) {
                                            // For example, type 12 yields the text of
                                            // R.string.picture wrapped in square brackets.
                                            info.lastMessage = "[" + context.getString (fileMsg) + "]";
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        if (historyCursor != null) {
                            historyCursor.close ();
                        }
                        if (index == 0) {
                            // continue inside a do-while jumps to the moveToNext condition, so a
                            // skipped row does not end the loop.
                            continue;
                        }
                    }
                    devices.add (info);
                } while (cursor.moveToNext ());
            }
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            cursor.close ();
        }
        return devices;
    }

    /**
     * Counts the same rows that loadAll starts from (nonzero last_connect_time) without the
     * history check, so loadAll with loadValidOnly can return fewer. A null cursor counts as 0.
     */
    public static int countAll (Context context) {
        ContentResolver resolver = context.getContentResolver ();
        Cursor cursor = resolver.query (
                TranslateDeviceContentProvider.CONTENT_URI,
                new String[]{"name", "photo", "uuid"},
                "last_connect_time!=0",
                null,
                "last_connect_time");
        int deviceCount = cursor != null ? cursor.getCount () : 0;
        if (cursor != null) {
            cursor.close ();
        }
        return deviceCount;
    }

    /**
     * The uuid is the app key, matching the fallback toJson uses. The ports are read from the
     * DeviceRoomManager and ShareServer singletons, so the result holds whatever ports those
     * objects have at the moment of the call.
     */
    public static Device createLocal (Context context) {
        Device device = new Device (AvatarHelper.getUserName (context), AvatarHelper.getAvatarIndex (context));
        device.uuid = AppConstants.appKey;
        device.versionCode = 145;
        DeviceRoomManager dr = DeviceRoomManager.getInstance ();
        // The text-channel port is taken from the room manager's textChannelPort.
        device.textChannelPort = dr.textChannelPort;
        device.webSharePort = ShareServer.getInstance ().port;
        return device;
    }

    /**
     * Does nothing when uuid is empty. An existing row with this uuid is updated and its _id
     * copied into rowId. Otherwise a new row is inserted, flagged new only when clientID is known.
     * History rows with device_id 0 whose other_name equals this name are then linked to the new
     * row id.
     */
    public final void save (Context context) {
        if (!TextUtils.isEmpty (uuid)) {
            ContentResolver resolver = context.getContentResolver ();
            Cursor cursor = null;
            ContentValues values = new ContentValues ();
            values.put ("name", name);
            values.put ("photo", photo);
            values.put ("uuid", uuid);
            values.put ("client_id", clientID);
            values.put ("version_code", versionCode);

            // Clearing the flag here makes the timestamp a one-time write per request; an update
            // without the flag leaves last_connect_time unchanged.
            if (connectTimePending) {
                connectTimePending = false;
                values.put ("last_connect_time", System.currentTimeMillis ());
            }

            cursor = resolver.query (TranslateDeviceContentProvider.CONTENT_URI,
                    new String[]{"_id", "uuid"}, "uuid=?", new String[]{uuid}, null);
            if (cursor != null && cursor.moveToFirst ()) {
                rowId = cursor.getInt (0);
                cursor.close ();
                resolver.update (TranslateDeviceContentProvider.CONTENT_URI, values,
                        "uuid=?", new String[]{uuid});
            } else {
                if (!TextUtils.isEmpty (clientID)) {
                    values.put ("new", 1);
                }
                Uri result = resolver.insert (TranslateDeviceContentProvider.CONTENT_URI, values);
                try {
                    // Any failure parsing the returned uri, including a null result, is swallowed
                    // and leaves rowId unchanged.
                    int id = (int) ContentUris.parseId (result);
                    if (id != -1) {
                        rowId = id;
                        values.clear ();
                        values.put ("device_id", id);
                        // Links history entries recorded before this device had a row, matching
                        // them only by display name.
                        resolver.update (TransferHistoryContentProvider.CONTENT_URI, values,
                                "device_id=0 AND other_name=?", new String[]{name});
                    }
                } catch (Exception ignored) {
                }
            }

            if (cursor != null) {
                cursor.close ();
            }
        }
    }

    /**
     * Clears the flag in memory and in the row selected by rowId. While rowId is still -1, the
     * update targets _id=-1.
     */
    public final void markNotNew (Context context) {
        isNew = false;
        ContentValues values = new ContentValues ();
        values.put ("new", 0);
        context.getContentResolver ()
                .update (
                        TranslateDeviceContentProvider.CONTENT_URI,
                        values,
                        "_id=" + rowId,
                        null);
    }
}
