/*
 * Completes the audit of a batch exit-from-talent-pool bill. Each entry row that is not yet
 * terminated is moved to out-of-pool, pending out-of-pool or terminated, based on its opinion and
 * exit date, and the row's "e"-prefixed fields receive the bill header values.
 * beginOperationTransaction sets the row statuses, counts the rows and passes the bills to
 * BEntryExitPoolApplicationService. endOperationTransaction and afterExecuteOperationTransaction
 * then read those statuses to update reserve-talent collections and recount the pools, so the
 * status step must come first.
 */
package kd.tdc.talp.opplugin.web.batch.exitpool;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;

/**
 * <p> 批量离开人才库审核完成操作插件</p>
 */
public final class BExitPoolAuditCompletedOp extends HRDataBaseOp implements BEntryExitPoolConstant
{
    /**
     * Header fields mirrored onto every entry row under the same key with an "e" prefix, for
     * example "auditor" becomes "eauditor"; onPreparePropertys registers both forms and
     * beginOperationTransaction copies the values.
     */
    private final static List<String> FIELDS = Lists.newArrayList("billstatus", "auditstatus", "modifytime", "modifier", "auditdate", "auditor");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args)
    {
        List<String> fieldKeys = args.getFieldKeys();
        // Every key read or written by the later phases is listed here so it is among the
        // properties the operation loads, including the termination fields written for rejected
        // rows.
        Collections.addAll(fieldKeys, "applynum", "approvenum", "entryentity", "businessstatus", "talentpool", "entryexitpoolopinion", "outofpooldate", "outofpooltype", "outofpoolreason",
                "reservetalent", "talentfile", "eterminater", "eterminatedate", "eterminationidea");

        // Each header key is added together with its row counterpart, so the copy loop can read
        // one and write the other.
        for (String field : FIELDS)
        {
            fieldKeys.add(field);
            fieldKeys.add("e" + field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args)
    {
        super.onAddValidators(args);
        args.addValidator(new BEntryExitPoolCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args)
    {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The date and user are captured once, so every row of every bill is compared against and
        // stamped with the same instant and user.
        Date currDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        Arrays.stream(dataEntities).forEach(bill -> {
            // The auditor is set before the row loop so that the copied "eauditor" on each row
            // carries the current user.
            bill.set("auditor", currUserId);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");

            for(DynamicObject entity : entryEntity)
            {
                String businessStatus = entity.getString("businessstatus");
                // Rows that are already terminated are skipped entirely: their status, termination
                // data and "e" fields stay as they were.
                if (!EntryExitPoolStatusEnum.TERMINATED.getStatus().equals(businessStatus))
                {
                    // Only an opinion equal to AGREE leads to an exit; any other value, including
                    // an empty one, takes the else branch, which terminates the row and stamps the
                    // terminator, the date and the idea.
                    if(AgreeStatusEnum.AGREE.getStatus().equals(entity.getString("entryexitpoolopinion"))){
                        // 同意

                        Date outPoolDate = entity.getDate("outofpooldate");
                        // The check is inclusive: an exit date of yesterday or exactly now gives
                        // OUT_POOL, while an exit date of tomorrow gives OUT_TO_POOL.
                        if(outPoolDate.compareTo(currDate) <= 0){
                            // 如果出池时间 <= 当前时间 直接出池
                            entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_POOL.getStatus());
                        }else {
                            // 待出池
                            entity.set("businessstatus", EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus());
                        }
                    }else {
                        // 不同意直接终止
                        entity.set("businessstatus",  EntryExitPoolStatusEnum.TERMINATED.getStatus());
                        // 终止人、终止日期
                        entity.set("eterminater", currUserId);
                        entity.set("eterminatedate", currDate);
                        // The termination idea comes from ResManager under a resource key, so the
                        // stored text follows the resource for the current language.
                        entity.set("eterminationidea", ResManager.loadKDString("不同意并终止", "BExitPoolAuditCompletedOp_0", "tdc-talp-opplugin"));
                    }

                    // The header values are copied after the status decision, so both agreed and
                    // rejected rows receive the same audit stamps.
                    for (String field : FIELDS) {
                        entity.set("e" + field, bill.get(field));
                    }
                }
            }

            // applynum counts all rows, terminated ones included, and approvenum counts only rows
            // that are out of pool or pending. For example, 5 rows with 1 already terminated, 1
            // rejected, 2 agreed with a past date and 1 agreed with a future date give applynum 5
            // and approvenum 3.
            bill.set("applynum", entryEntity.size());
            List<DynamicObject> approveDys = entryEntity.stream().filter(entity -> {
                String businessStatus = entity.getString("businessstatus");
                return EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(businessStatus) || EntryExitPoolStatusEnum.OUT_TO_POOL.getStatus().equals(businessStatus);
            }).collect(Collectors.toList());
            bill.set("approvenum", approveDys.size());
        });


        // 更新业务数据
        BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();
        // The bills are handed over only after every bill in the array has been mutated, so the
        // service sees the final statuses and counts.
        batchService.updateEntryExitPoolBills(dataEntities);

    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args)
    {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(bill -> {
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Only rows that reached OUT_POOL are passed on; rows pending exit are not.
            List<DynamicObject> beUpdateDys = entryEntity.stream().filter(entity -> EntryExitPoolStatusEnum.OUT_POOL.getStatus().equals(entity.getString("businessstatus"))).collect(Collectors.toList());
            // The service call is skipped for bills in which no row left the pool.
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
        // Pool ids are gathered from every row of every bill, terminated and pending rows
        // included, and duplicates are kept before the list goes to runUpdateInPoolNumSchedule.
        List<Long> poolIds = Arrays.stream(entities).flatMap(bill -> bill.getDynamicObjectCollection("entryentity").stream()).map(entityRow -> entityRow.getLong("talentpool.id")).collect(Collectors.toList());
        TalentPoolApplicationService talentPoolApplicationService = new TalentPoolApplicationService();
        talentPoolApplicationService.runUpdateInPoolNumSchedule(poolIds);
    }

}
