/*
 * Replacement of the suite's shared talent module kd.tdc.tdcs (not shipped with the plug-ins):
 * the applytype of an entry or exit pool application.
 */
package kd.tdc.tdcs.enums.talentpool;

public enum ApplyTypeEnum {
    IN_POOL_PAGE("1"),
    OUT_POOL_PAGE("2");

    private final String applyType;

    ApplyTypeEnum(String applyType) {
        this.applyType = applyType;
    }

    public String getApplyType() {
        return applyType;
    }
}
