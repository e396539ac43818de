/*
 * Plain serializable task record with public fields and no behaviour beyond toString; TransferTask
 * extends it with transfer-specific fields.
 */
package com.belvoto.transfer.model2;

import java.io.Serializable;

/**
 * Left non-final so it can be subclassed; as a Serializable class its fields make up its
 * serialized form.
 */
public class Task implements Serializable {
    public long id; // 任务ID
    public String title, // 标题
            description, // 描述
            detail, // 详细说明
            instruction; // 操作说明
    public int taskType, // 任务类型
            credit, // 积分
            times,
            intervalTime; // 时间间隔

    @Override
    public String toString() {
        return "Task{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", desc='" + description + '\'' +
                ", detail='" + detail + '\'' +
                ", instruction='" + instruction + '\'' +
                ", taskType=" + taskType +
                ", credit=" + credit +
                ", times=" + times +
                ", intervalTime=" + intervalTime +
                '}';
    }
}
