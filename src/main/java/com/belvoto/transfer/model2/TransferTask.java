/*
 * Adds operation type, resource type and a value to the Task fields; toString appends them after
 * Task's own text.
 */
package com.belvoto.transfer.model2;

public final class TransferTask extends Task {
    public int operateType, // 操作类型
            resourceType; // 资源类型
    public long value;

    @Override
    public String toString() {
        return super.toString() +
                " TransferTask{" +
                "operateType=" + operateType +
                ", resourceType=" + resourceType +
                ", value=" + value +
                '}';
    }
}
