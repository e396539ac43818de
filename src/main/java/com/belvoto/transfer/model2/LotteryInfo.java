/*
 * Holds one lottery campaign and its prizes, built from JSON passed in or read from the app's
 * .lottery_info file. fromJson reads every numeric field as a JSON string and parses it, and
 * builds the prize list through PrizeInfo.fromJson; load reads the file into memory and hands the
 * parsed object to fromJson. Both return null instead of throwing when the data cannot be used.
 */
package com.belvoto.transfer.model2;

import com.belvoto.transfer.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LotteryInfo {
    public long lotteryId; // 抽奖ID
    public String title; // 标题
    public String description; // 描述
    public String detail; // 详情说明

    public String instruction;
    public int cost; // 消耗的总积分

    public long startTime; // 活动开始时间
    public long endTime; // 活动结束时间
    public int times; // 可抽奖的次数
    public int intervalTime; // 时间间隔

    public ArrayList<PrizeInfo> prizeInfos; // 奖品

    /**
     * Every key is required: a missing key or prize_info array makes getString or getJSONArray
     * throw JSONException, which returns null. Prizes that PrizeInfo.fromJson rejects are dropped,
     * so the list can be shorter than the array or empty.
     */
    public static LotteryInfo fromJson(JSONObject json) {
        try {
            LotteryInfo info = new LotteryInfo();
            // Numbers arrive as strings, so a lottery_id of "42" is parsed to 42L.
            info.lotteryId = Long.parseLong(json.getString("lottery_id"));
            info.title = json.getString("title");
            info.detail = json.getString("detail");
            info.description = json.getString("description");
            info.instruction = json.getString("instruction");
            info.cost = Integer.parseInt(json.getString("cost"));
            info.startTime = Long.parseLong(json.getString("start_time"));
            info.endTime = Long.parseLong(json.getString("end_time"));
            info.times = Integer.parseInt(json.getString("times"));
            info.intervalTime = Integer.parseInt(json.getString("interval_time"));
            JSONArray prizeInfoList = json.getJSONArray("prize_info");
            info.prizeInfos = new ArrayList<>();
            int count;
            if ((count = prizeInfoList.length()) > 0) {
                for (int i = 0; i < count; ++i) {
                    PrizeInfo prizeInfo = PrizeInfo.fromJson(prizeInfoList.getJSONObject(i));
                    if (prizeInfo != null) {
                        info.prizeInfos.add(prizeInfo);
                    }
                }
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the file is absent, unreadable or unparseable.
     */
    public static LotteryInfo load() {
        LotteryInfo info = null;
        File file = new File(FileUtils.getAppFilePath(".lottery_info"));
        if (file.isFile() && file.exists()) {
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(file);
                // Reads the whole file into memory in 1 KB chunks before parsing; the bytes are
                // decoded with the platform default charset.
                byte[] buff = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len;
                while ((len = fs.read(buff)) > 0) {
                    bos.write(buff, 0, len);
                }

                JSONObject json = new JSONObject(new String(bos.toByteArray()));
                info = LotteryInfo.fromJson(json);
            } catch (Exception e){
                // ignore, returns null
            } finally {
                // Closes the file on every path, including after a parse failure.
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    // ignore the err
                }
            }
        }

        return info;
    }

    @Override
    public String toString() {
        return "LotteryInfo{" +
                "id=" + lotteryId +
                ", title='" + title + '\'' +
                ", desc='" + description + '\'' +
                ", detail='" + detail + '\'' +
                ", instruction='" + instruction + '\'' +
                ", cost=" + cost +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", times=" + times +
                ", intervalTime=" + intervalTime +
                ", prizeInfos=" + prizeInfos +
                '}';
    }
}
