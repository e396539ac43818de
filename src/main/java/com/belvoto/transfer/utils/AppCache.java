/*
 * Holds process-wide transfer state in static fields: seven counters, a shared transfer list, a
 * file-name map and several nested caches of item lists keyed by ItemGroup or NamedCount. Nothing
 * here is synchronized or copied, so callers read and write the same objects directly. clearAll
 * resets the counters, empties the list and the name map in place, and sets most nested cache
 * fields back to null.
 */
package com.belvoto.transfer.utils;

import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.Contact;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.NamedCount;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Song;

import java.util.ArrayList;
import java.util.HashMap;

public final class AppCache {

    public static int sendCount = 0;
    public static int receiveCount = 0;
    public static int fileCount = 0;
    public static int deviceCount = 0;
    public static int groupCount = 0;
    public static int taskCount = 0;
    public static int totalCount = 0;
    /**
     * Created once and never replaced, so a reference returned by getTransferList stays valid
     * across clearAll, which only empties it.
     */
    private static ArrayList<BaseItem> transferList = new ArrayList<>();

    public static ArrayList<BaseItem> getTransferList() {
        return transferList;
    }

    public static final class NameCache {

        /**
         * Same rule as transferList: NameCache.clear empties this map in place, so maps returned
         * earlier by getNameMap see the change.
         */
        private static HashMap<String, FileItem> nameMap = new HashMap<>();

        public static HashMap<String, FileItem> getNameMap() {
            return nameMap;
        }

        public static void clear() {
            nameMap.clear();
        }
    }

    /**
     * Fields in these nested caches have no initializer and start as null; readers must null-check
     * them until some caller assigns them.
     */
    public static final class ContactCache {

        static ArrayList<ItemGroup> contactList;
        static HashMap<ItemGroup, ArrayList<ApkFile>> taskFileMap;
        public static ArrayList<ApkFile> fileList;
    }

    public static final class ChannelCache {

        public static HashMap<NamedCount, HashMap<ItemGroup, ArrayList<Picture>>> clientTaskMap;
        public static HashMap<NamedCount, ArrayList<ItemGroup>> clientDeviceMap;
    }

    public static final class LinkCache {

        public static ArrayList<ItemGroup> deviceList;
        public static HashMap<ItemGroup, ArrayList<Song>> deviceItemMap;
    }

    public static final class GroupCache {

        public static ArrayList<NamedCount> clientList;
        public static HashMap<NamedCount, ArrayList<ItemGroup>> clientDeviceMap;
    }

    public static final class RecordCache {

        static ArrayList<Contact> recordList;
    }

    public static final class DeviceCache {

        public static HashMap<String, ArrayList<FileItem>> fileMap;
        public static ArrayList<ItemGroup> deviceList;
        public static HashMap<ItemGroup, ArrayList<FileItem>> deviceFileMap;
    }

    public static final class FileListCache {

        public static HashMap<String, ArrayList<FileItem>> fileMap;
        public static ArrayList<ItemGroup> deviceList;
        public static HashMap<ItemGroup, ArrayList<FileItem>> deviceFileMap;
    }

    /**
     * Caches set to null here must be rebuilt by whatever fills them, while transferList and the
     * name map remain as empty objects.
     */
    public static void clearAll() {
        GroupCache.clientList = null;
        GroupCache.clientDeviceMap = null;
        ContactCache.taskFileMap = null;
        ContactCache.contactList = null;
        ContactCache.fileList = null;
        NameCache.clear();
        ChannelCache.clientDeviceMap = null;
        ChannelCache.clientTaskMap = null;
        LinkCache.deviceList = null;
        LinkCache.deviceItemMap = null;
        RecordCache.recordList = null;
        DeviceCache.fileMap = null;
        DeviceCache.deviceList = null;
        DeviceCache.deviceFileMap = null;
        transferList.clear();
        sendCount = 0;
        fileCount = 0;
        receiveCount = 0;
        totalCount = 0;
        deviceCount = 0;
        groupCount = 0;
        taskCount = 0;
    }
}
