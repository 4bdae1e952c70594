/*
 * The entryexitpoolopinion code of an agreed batch row (1); any other code disagrees. The batch
 * submit-effect and audit-completed operations use it to split agreed rows from those terminated.
 */
package kd.tdc.talp.common.enums.entryexitpool;

/**
 * 批量单据分录的审批意见（entryexitpoolopinion）
 */
public enum AgreeStatusEnum {
    // 同意
    AGREE("1");

    private final String status;

    AgreeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
