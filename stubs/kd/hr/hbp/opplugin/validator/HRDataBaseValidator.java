/*
 * Stand-in of the host platform (not shipped with the plug-ins): a validator run by the stand-in
 * host on the bills of an operation; a message without a level counts as Error.
 */
package kd.hr.hbp.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import standin.Message;

public abstract class HRDataBaseValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<Message> messages = new ArrayList<>();

    public void validate() {
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Message(dataEntity.getDataEntity(), level, message));
    }

    /** The stand-in host's part: runs this validator on the bills with the operation key. */
    public List<Message> run(String operateKey, List<DynamicObject> bills) {
        this.operateKey = operateKey;
        this.dataEntities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        messages.clear();
        validate();
        return messages;
    }
}
