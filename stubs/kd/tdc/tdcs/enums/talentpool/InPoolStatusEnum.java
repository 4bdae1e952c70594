/*
 * Replacement of the suite's shared talent module kd.tdc.tdcs (not shipped with the plug-ins):
 * the inpoolstatus of a reserve talent (tdcs_reservetalent).
 */
package kd.tdc.tdcs.enums.talentpool;

public enum InPoolStatusEnum {
    IN_POOL("1"),
    OUT_POOL("0");

    private final String status;

    InPoolStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
