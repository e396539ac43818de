/*
 * Describes one lottery prize, parsed from a JSON object by fromJson, which returns null on a
 * missing key so LotteryInfo can drop that prize.
 */
package com.belvoto.transfer.model2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrizeInfo {
    public long prizeId; // 奖品ID
    public String name; // 名字
    public String description; // 奖品描述
    public String iconUrl; // 图标地址
    public boolean notAward; // true:谢谢惠顾
    public int value; // 价值

    public PrizeInfo() {

    }

    public static PrizeInfo fromJson(JSONObject json) {
        try {
            PrizeInfo info = new PrizeInfo();
            // Like the other numeric fields, the id arrives as a string and is parsed here.
            info.prizeId = Long.parseLong(json.getString("prize_id"));
            info.name = json.getString("name");
            info.description = json.getString("description");
            info.iconUrl = json.getString("icon_url");
            info.value = Integer.parseInt(json.getString("value"));
            // is_default is optional: optString gives an empty string when it is absent, so
            // notAward is true only for the exact string "1".
            info.notAward = TextUtils.equals("1", json.optString("is_default"));
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "PrizeInfo{" +
                "id=" + prizeId +
                ", name='" + name + '\'' +
                ", desc='" + description + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", notAward=" + notAward +
                ", value=" + value +
                '}';
    }
}
