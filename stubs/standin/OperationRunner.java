/*
 * Part of the stand-in host (not shipped with the plug-ins): what the platform does with an
 * operation plug-in, in order. onPreparePropertys; onAddValidators; each validator on the bills
 * (then a bill with a message leaves the operation; a KDBizException fails it);
 * beforeExecuteOperationTransaction (a cancel ends it); beginOperationTransaction; the save-type
 * keys write the bills; endOperationTransaction; afterExecuteOperationTransaction. Given a
 * validator instead of a plug-in, it runs just that validator with the key.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class OperationRunner {
    /** Keys whose standard operation writes the bills; submit and unsubmit also set billstatus. */
    private static final List<String> SAVE_KEYS = Arrays.asList("save", "submit", "submiteffect", "unsubmit");

    /** "succeeded", "cancelled", "failed" (no bill left) or "failed: " and the exception's text. */
    public String state;
    public final List<Message> messages = new ArrayList<>();

    private OperationRunner() {
    }

    public static OperationRunner run(Object pluginOrValidator, String key, String entity, List<DynamicObject> bills,
                                      OperateOption option) {
        OperationRunner result = new OperationRunner();
        HRDataBaseOp op = pluginOrValidator instanceof HRDataBaseOp ? (HRDataBaseOp) pluginOrValidator : null;
        List<HRDataBaseValidator> validators;
        if (op != null) {
            op.setOption(option);
            op.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            op.onAddValidators(validatorsArgs);
            validators = validatorsArgs.getValidators();
        } else {
            validators = Collections.singletonList((HRDataBaseValidator) pluginOrValidator);
        }
        try {
            for (HRDataBaseValidator validator : validators) {
                result.messages.addAll(validator.run(key, bills));
            }
        } catch (KDBizException e) {
            result.state = "failed: " + e.getMessage();
            return result;
        }
        List<DynamicObject> remaining = new ArrayList<>(bills);
        result.messages.forEach(message -> remaining.remove(message.bill));
        DynamicObject[] dataEntities = remaining.toArray(new DynamicObject[0]);
        result.state = dataEntities.length == 0 && !bills.isEmpty() ? "failed" : "succeeded";
        if (op == null || dataEntities.length == 0) {
            return result;
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(key, dataEntities);
        op.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            result.state = "cancelled";
            return result;
        }
        if ("submit".equals(key) || "unsubmit".equals(key)) {
            Arrays.stream(dataEntities).forEach(bill -> bill.set("billstatus", "submit".equals(key) ? "B" : "A"));
        }
        op.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
        if (SAVE_KEYS.contains(key)) {
            new HRBaseServiceHelper(entity).saveDynamicObjects(dataEntities);
        }
        op.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
        op.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        return result;
    }
}
