/*
 * Base of the socket protocol and its decoder. write emits MAGIC, a 4-byte length, a 4-byte type,
 * an optional JSON body, then writeExtra's payload. read, which starts after the magic, decodes
 * the length, type and JSON, picks a subclass by type and lets it consume the extra payload.
 * Subclasses override getType, fillJson, writeExtra and readExtra to shape their own content.
 */
package com.belvoto.transfer.message;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.network.SocketClient;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.StreamReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {
    /**
     * Four-byte frame marker written first by write.
     */
    public static final byte[] MAGIC = {(byte)'T', (byte)'S', (byte)'H', (byte)'A'};
    public Device device;
    private SocketClient connection;
    protected long createTime = System.currentTimeMillis();

    public Message2() {
    }

    public Message2(byte ignored) {
    }

    /**
     * Returns false whenever fewer than four bytes are available; otherwise compares the first
     * four bytes with MAGIC.
     */
    public static boolean hasMagic(byte[] buff, int len) {
        int magicLen = Math.min(MAGIC.length, len);
        if (magicLen < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (buff[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on any exception, including a JSON or path error thrown by a subclass
     * constructor, and on a rejected header.
     */
    public static Message2 read(InputStream is, Socket socket, Device device) {
        Message2 message = null;
        StreamReader reader = new StreamReader(is);
        try {
            // The two header fields are read little-endian, 4 bytes each, followed by the JSON and
            // an 8-byte extra length.
            int totalLength = (int) reader.readLittleEndian(4);
            int type = (int) reader.readLittleEndian(4);
            // Headers with a type above 10000 or a length above 100000 are logged, counted, and
            // the stream is closed.
            if (type <= 10000 && totalLength <= 100000) {
                String json = null;
                // Mirrors write, which sends 12 plus the JSON size: a 30-byte JSON arrives as
                // length 42 and 30 bytes are read here, one at a time.
                int jsonLength = totalLength - 12;
                if (jsonLength > 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (int i = 0; i < jsonLength; i++) {
                        baos.write(reader.stream.read());
                    }
                    json = new String(baos.toByteArray());
                    baos.close();
                }
                long extraDataLength = reader.readLittleEndian(8);
                switch (type) {
                    case 102:
                        // Only FileMessage gets the connection's Device attached here.
                        message = new FileMessage(json);
                        message.device = device;
                        break;
                    case 104:
                        message = new DisconnectMessage();
                        break;
                    case 105:
                        message = new BeReadyReceiveMessage(json);
                        break;
                    case 106:
                        message = new TranslateFinishMessage(json);
                        break;
                    case 107:
                        message = new DirectoryMessage(json);
                        break;
                    case 109:
                        message = new BusyMessage(json);
                        break;
                    case 110:
                        message = new ConnectionConfirmMessage();
                        break;
                    case 111:
                        message = new ExitRequestMessage();
                        break;
                    case 112:
                        message = new HeartBeatMessage();
                        break;
                    case 113:
                        message = new TextMessage(json);
                        break;
                    case 101:
                        message = new NewDeviceMessage(json);
                        ((NewDeviceMessage)message).device.address = socket.getRemoteSocketAddress().toString();
                        break;
                    case 117:
                        message = new AppListMessage(json);
                        break;
                    case 116:
                        message = new RequestApkMessage(json);
                        break;
                    case 115:
                        message = new RoomDevicesMessage(json);
                        break;
                    default:
                        // Unknown types still consume their extra data through the base readExtra,
                        // which skips it.
                        message = new Message2();
                        break;
                }
                // A negative extra length skips readExtra entirely.
                if (extraDataLength >= 0) {
                    long start = System.currentTimeMillis();
                    message.readExtra(reader, extraDataLength);
                    // Time spent receiving file and folder payloads is added to the room manager's
                    // lastCheckTime.
                    if (type == 102 || type == 107) {
                        DeviceRoomManager manager = DeviceRoomManager.getInstance();
                        long cost = System.currentTimeMillis() - start;
                        manager.lastCheckTime += cost;
                    }
                }
            } else {
                StatsLogger.logEventWithValueAndDefaults("event_message_type_overflow", "type", Integer.valueOf(type));
                StatsLogger.incrementCounter(TheApplication.instance, 20001);
                is.close();
            }
        } catch (Exception e) {
            message = null;
        }
        return message;
    }

    public SocketClient getConnection() {
        return connection;
    }

    public void setConnection(SocketClient connection) {
        this.connection = connection;
    }


    /**
     * Default consumer: discards the payload so the stream stays aligned for the next message.
     */
    protected void readExtra(StreamReader reader, long extraLength) throws IOException {
        if (extraLength > 0) {
            reader.skip(extraLength);
        }
    }

    /**
     * A failing fillJson is ignored, and whatever it managed to put is still sent.
     */
    public final void write(OutputStream output) throws IOException {
        output.write(MAGIC);
        JSONObject json = new JSONObject();
        try {
            fillJson(json);
        } catch (JSONException e) {
        }
        // An empty JSON object sends no body, so the length field is just 12.
        byte[] buff = json.length() > 0 ? json.toString().getBytes() : null;
        boolean writeData = buff != null && buff.length > 0;
        output.write(StreamReader.intToBytes(writeData ? 12 + buff.length : 12));
        output.write(StreamReader.intToBytes(getType()));
        if (writeData) {
            output.write(buff);
        }
        // Every message writes an extra section; the default is an 8-byte zero length.
        writeExtra(output);
        output.flush();
    }

    /**
     * -1 matches no case in read, so a bare Message2 is decoded as the default message.
     */
    public int getType() {
        return -1;
    }

    public void fillJson(JSONObject json) throws JSONException {

    }

    protected void writeExtra(OutputStream output) throws IOException {
        output.write(StreamReader.toBytes(0L, 8));
    }


    @Override
    public String toString() {
        return "Unknown Message";
    }
}
