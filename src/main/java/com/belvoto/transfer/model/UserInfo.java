/*
 * Holds a user's profile and transfer statistics parsed from a JSON object; every field is read
 * with getString, and the numeric ones are parsed from that text.
 */
package com.belvoto.transfer.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo {
    public String username;
    public int avatarId;
    public int receiveFileNum;
    public int sendFileNum;
    public long fileSize;
    public long musicFileSize;
    public long videoFileSize;
    public long imageFileSize;
    public long appFileSize;
    public long otherFileSize;
    public int friendNum;
    public long totalCredit;
    public String clientId;

    public static UserInfo parse(JSONObject json) {
        UserInfo user = null;
        // Any missing key throws JSONException and the method returns null, so the result is
        // either fully filled or absent.
        try {
            user = new UserInfo();
            user.username = json.getString("username");
            user.clientId = json.getString("client_id");
            // A value that is not a valid number throws NumberFormatException, which is not caught
            // here and reaches the caller; an avatar_id of "3.5", for example, fails.
            user.avatarId = Integer.parseInt(json.getString("avatar_id"));
            user.receiveFileNum = Integer.parseInt(json.getString("receive_file_num"));
            user.sendFileNum = Integer.parseInt(json.getString("send_file_num"));
            user.fileSize = Long.parseLong(json.getString("file_size"));
            user.videoFileSize = Long.parseLong(json.getString("video_file_size"));
            user.musicFileSize = Long.parseLong(json.getString("music_file_size"));
            user.imageFileSize = Long.parseLong(json.getString("image_file_size"));
            user.appFileSize = Long.parseLong(json.getString("app_file_size"));
            user.otherFileSize = Long.parseLong(json.getString("other_file_size"));
            user.friendNum = Integer.parseInt(json.getString("friend_num"));
            user.totalCredit = Long.parseLong(json.getString("total_credit"));
        } catch (JSONException e) {
            user = null;
        }
        return user;
    }
}
