/*
 * Terminates batch pool entry/exit bills. onPreparePropertys loads the header fields and their
 * "e"-prefixed entry copies. A terminate request flagged with option isopcancel="1" is cancelled
 * before the transaction. Otherwise the transaction stamps the current user, date and the
 * termination reason taken from the operation option. It sets billstatus to "F", terminates every
 * entry and copies the header fields onto it, then passes the bills to
 * BEntryExitPoolApplicationService. The "F" status is what BAuditTerminateOp checks to skip
 * re-terminating.
 */
package kd.tdc.talp.opplugin.web.batch;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.talp.business.application.service.BEntryExitPoolApplicationService;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.opplugin.validator.batch.BEntryExitPoolCommonValidator;
import kd.tdc.talp.opplugin.validator.batch.BTerminateOpValidator;

/**
 * 批量入/出池-申请/终止
 */
public final class BTerminationOp extends HRDataBaseOp implements BEntryExitPoolConstant {
	/**
	 * Each field is copied from the header into the entry field of the same name prefixed with
	 * "e".
	 */
	private static final List<String> FIELDS = Lists.newArrayList(
			// 终止
			"billstatus", "auditstatus", "modifytime", "modifier", "terminater", "terminatedate", "terminationidea");

	@SuppressWarnings("deprecation")
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		Collections.addAll(fieldKeys,
				// 表体 // 业务状态
				"entryentity", "businessstatus");
		// Both the header field and its "e" entry counterpart must be loaded for the copy in the
		// transaction to work.
		for (String field : FIELDS) {
			fieldKeys.add(field);
			// 分录字段以 "e" 为前缀
			fieldKeys.add("e" + field);
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		// 通用校验器
		args.addValidator(new BEntryExitPoolCommonValidator());
		// 校验终止
		args.addValidator(new BTerminateOpValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		OperateOption option = this.getOption();
		String isOpCancel = option.getVariableValue("isopcancel", null);
		String operationKey = args.getOperationKey();
		// Only the "terminate" key is cancelled. Any other operation key, or an isopcancel value
		// other than "1", proceeds normally.
		if ("terminate".equals(operationKey) && HRStringUtils.equals(isOpCancel, "1")) {
			args.setCancel(true);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		final DynamicObject[] dataEntities = args.getDataEntities();
		// If the option carries no reason, a single space is stored as the termination idea.
		String terminationReason = this.getOption().getVariableValue("terminationidea", " ");
		final long currUserId = RequestContext.get().getCurrUserId();
		final Date currDate = new Date();
		for (DynamicObject dataEntity : dataEntities) {
			dataEntity.set("terminater", currUserId);
			dataEntity.set("terminatedate", currDate);
			dataEntity.set("terminationidea", terminationReason);
			// All bills are marked "F" unconditionally. No status check happens here, since any
			// checks belong to the validators added above.
			dataEntity.set("billstatus", "F");
			DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entity : entryEntity) {
				// 终止
				entity.set("businessstatus", EntryExitPoolStatusEnum.TERMINATED.getStatus());
				// This copy runs after the header values are set, so entries receive the new
				// terminater, date, reason and "F" status. auditstatus, modifytime and modifier
				// are copied as they currently stand on the header.
				for (String field : FIELDS) {
					entity.set("e" + field, dataEntity.get(field));
				}
			}
		}
		// The service receives every bill in one call after all of them have been changed in
		// memory.
		final BEntryExitPoolApplicationService batchService = new BEntryExitPoolApplicationService();
		batchService.updateEntryExitPoolBills(dataEntities);
	}
}
