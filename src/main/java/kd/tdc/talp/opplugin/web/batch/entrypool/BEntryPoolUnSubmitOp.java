/*
 * Withdraws submitted entry-pool bills. Before commit, every row that is not terminated is set
 * back to be-submitted-into-pool, while terminated rows and every header field, billstatus
 * included, are left as they are. Only the row collection, the row status and the bill status are
 * loaded for this.
 */
package kd.tdc.talp.opplugin.web.batch.entrypool;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;

/**
 * <p>人才进出池管理-取消提交操作插件</p>
 */
public final class BEntryPoolUnSubmitOp extends HRDataBaseOp implements BEntryExitPoolConstant {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // These three keys are enough here, because the only value written is each row's
        // businessstatus.
        Collections.addAll(fieldKeys, "entryentity", "businessstatus", "billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
            // 人才进出池列表
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(entity -> {
                String businessStatus = entity.getString("businessstatus");
                // Terminated rows stay terminated, so withdrawing cannot revive a row ended by an
                // earlier disagree. Any other status, in pool or waiting, returns to
                // be-submitted-into-pool.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus)) {
                    // 业务状态转待提交申请入池
                    entity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus());
                }
            });
        });
    }

}
