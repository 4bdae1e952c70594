/*
 * Submits a batch exit-from-talent-pool bill and resolves its rows in the same operation. The
 * header is marked submitted with billstatus "C", and each row that is not yet terminated goes to
 * OUT_POOL, OUT_TO_POOL or TERMINATED based on its opinion and exit date. The statuses set in
 * beginOperationTransaction drive the reserve-talent update in endOperationTransaction and the
 * pool recount in afterExecuteOperationTransaction. An option variable can cancel the whole
 * operation before any of this runs.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.exitpool.BExitPoolSubmitOpValidator;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;

/**
 * <p> 批量离开人才库 提交生效插件</p>
 */
public final class BExitPoolSubmitEffectOp extends HRDataBaseOp implements BEntryExitPoolConstant
{
    /**
     * Header keys mirrored onto each row with an "e" prefix; they include the submitter and submit
     * time set in this operation.
     */
    private final static List<String> FIELDS = Lists.newArrayList("billno", "billstatus", "creator", "createtime", "modifytime", "modifier", "submitter", "submittime", "org", "auditstatus");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args)
    {
        List<String> fieldKeys = args.getFieldKeys();
        // Besides the status and opinion fields, seq, empposrel and employee are loaded, along
        // with the termination fields written for rejected rows.
        Collections.addAll(fieldKeys, "applynum", "approvenum", "entryentity", "businessstatus", "talentpool", "entryexitpoolopinion", "outofpooltype", "outofpooldate", "outofpoolreason",
                "reservetalent", "talentfile", "seq", "empposrel", "employee", "eterminater", "eterminatedate", "eterminationidea");

        for (String field : FIELDS)
        {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }
    }

    /**
     * BExitPoolSubmitOpValidator is registered here in place of the common validator that the save
     * and audit operations use.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args)
    {
        super.onAddValidators(args);
        args.addValidator(new BExitPoolSubmitOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args)
    {
        OperateOption option = this.getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // An "isopcancel" value of exactly "1" cancels the operation before the transaction, so no
        // bill or row is changed; an absent or any other value lets it proceed.
        if(HRStringUtils.equals(isOpCancel, "1")){
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args)
    {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The user and date are taken once, so all bills and rows share one submit and termination
        // stamp.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();

        Arrays.stream(dataEntities).forEach(bill -> {
            // The header is set before the row loop so that "ebillstatus", "esubmitter" and
            // "esubmittime" on each row receive these new values.
            bill.set("billstatus", "C");
            bill.set("submitter", currUserId);
            bill.set("submittime", currDate);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            for(DynamicObject entity : entryEntity)
            {
                String businessStatus = entity.getString("businessstatus");
                // Rows that are already terminated keep their status, termination data and "e"
                // fields unchanged.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus))
                {
                    // Any opinion other than AGREE, including an empty one, ends the row as
                    // TERMINATED with the current user, date and a localized idea text.
                    if(AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))){
                        Date outPoolDate = entity.getDate("outofpooldate");
                        // The comparison is inclusive: an exit date at or before now gives
                        // OUT_POOL, and a later date gives OUT_TO_POOL.
                        if(outPoolDate.compareTo(currDate) <= 0){
                            // 如果出池时间 <= 当前时间 直接出池
                            entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_POOL.getStatus());
                        }else {
                            entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
                        }
                    }else {
                        entity.set("businessstatus",  EntryExitPoolStatusEnum.TERMINATED.getStatus());
                        // 终止人、终止日期
                        entity.set("eterminater", currUserId);
                        entity.set("eterminatedate", currDate);
                        entity.set("eterminationidea", ResManager.loadKDString("不同意并终止", "BExitPoolSubmitEffectOp_0", "tdc-talp-opplugin"));
                    }

                    // The copy follows the status decision and runs only for rows that were not
                    // already terminated.
                    for (String field : FIELDS)
                    {
                        entity.set("e" + field, bill.get(field));
                    }
                }

            }

            // applynum counts every row, and approvenum counts the OUT_POOL and OUT_TO_POOL rows.
            // For example, 4 rows with 2 agreed (one past, one future) and 2 rejected give
            // applynum 4 and approvenum 2.
            bill.set("applynum", bill.getDynamicObjectCollection("entryentity").size());
            List<DynamicObject> approveDys = entryEntity.stream().filter(entity -> {
                String businessStatus = entity.getString("businessstatus");
                return EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(businessStatus) || EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus().equals(businessStatus);
            }).collect(Collectors.toList());
            bill.set("approvenum", approveDys.size());
        });
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args)
    {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // One service instance is shared by all bills in the batch.
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Only OUT_POOL rows are handed to updateReserveTalentColl; the call is skipped when a
            // bill has none.
            List<DynamicObject> beUpdateDys = entryEntity.stream().filter(entity -> EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(entity.getString("businessstatus"))).collect(Collectors.toList());
            if(HRCollUtil.isNotEmpty(beUpdateDys)){
                // 更新储备人才集合 状态
                talentPoolApplicationService.updateReserveTalentColl(bill, beUpdateDys);
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Ids of the pools on all rows of all bills, with repeats kept, are passed to
        // runUpdateInPoolNumSchedule.
        List<Long> poolIds = Arrays.stream(entities).flatMap(bill -> bill.getDynamicObjectCollection("entryentity").stream()).map(entityRow -> entityRow.getLong("talentpool.id")).collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }

}
