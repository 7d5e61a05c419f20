/*
 * Pulls mail tasks and their invoice files from a remote mail API into local batch, task and file
 * records, then syncs invoices by serial number. getEmail works out a time window from a cached
 * last-run time and each mailbox's syn_time. applyGetMail runs insertBatch, which creates one new
 * batch per mailbox, then queryMailTask, which pages through the API and stores new tasks under
 * those batches. getFile later passes tasks still in handle_status "0" one at a time through
 * queryDetail, which pages each task's files, stores them with dealMailDetailResult and sets task
 * and batch status. Status "0" is written on insert, "1" on completed or empty results and "2" on
 * failures. manualGetEmail and getFile each take a distributed lock with tryLock, so a call that
 * finds the lock held only logs and returns.
 */
package kd.imc.rim.common.invoice.supplierticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.OverseaHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.TaxPoolDataSyncService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Holds no instance state; every method works through its parameters, the cache and stored
 * entities, so one instance can be reused.
 */
public class GetPullEmailService {

	private static Log LOGGER = LogFactory.getLog(GetPullEmailService.class);
	/**
	 * 地区类型键后缀
	 */
	private static final String TASK_REGION_TYPE_PRE = "_region_type";

	/**
	 * 手动获取邮件锁
	 */
	public void manualGetEmail(DynamicObjectCollection dynamicObjects, JSONObject batchParam){
		// tryLock does not wait: if the lock is held elsewhere, this run is skipped rather than
		// queued, and try-with-resources closes the lock after getEmail returns or throws.
		try (DLock lock = DLock.create("GetPullEmailTask", "GetPullEmailTask")) {
			if (lock.tryLock()) {
				getEmail(dynamicObjects, batchParam);
			} else {
				LOGGER.info("manual-GetPullEmailTask-Lock-fail");
			}
		}
	}

	/**
	 * 拉取邮件
	 */
	public void getEmail(DynamicObjectCollection dynamicObjects, JSONObject batchParam) {

		// apply_down_days only takes effect when it parses to a value from 1 to 180; blank,
		// non-numeric or out-of-range values make the window logic below act as if it were unset.
		String value = ImcConfigUtil.getValue("rim_mail", "apply_down_days");
		int maxCount = 0;
		if (StringUtils.isNotBlank(value)) {
			try {
				maxCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LOGGER.info("邮箱apply_down_days配置错误");
			}
		}
		// Collects the entries of every applyGetMail call in this run. Each mailbox address maps
		// to its new batch number, and "ORG_" plus the address maps to its org id.
		Map<String, String> batchNoMap = new HashMap<>(dynamicObjects.size());
		Date now = new Date();
		Date startDate = DateUtils.addDay(now, -1);
		String cacheMailSyncTimeStr = CacheHelper.get("rim_mail_sync_time");
		if (StringUtils.isNotBlank(cacheMailSyncTimeStr)) {
			Date cacheMailSyncTime = DateUtils.stringToDate(cacheMailSyncTimeStr, "yyyy-MM-dd HH:mm:ss");
			boolean isCacheMailSync = (maxCount > 0) && (maxCount <= 180)
					&& DateUtils.addDay(now, -maxCount).before(cacheMailSyncTime);
			// The start defaults to one day before now. The cached time of the previous run
			// becomes the start when it lies within the last day, or, with apply_down_days set to
			// N, within the last N days. Example: with N=7 and the previous run 3 days ago, the
			// start is that run's time; with N unset, the same run gives now minus one day.
			if (cacheMailSyncTime.after(startDate) || isCacheMailSync) {
				startDate = cacheMailSyncTime;
			}
		}
		// The current run time is cached with a 25-hour (90000-second) timeout argument before any
		// mail is queried, so the next run starts from here even when this one fails.
		CacheHelper.put("rim_mail_sync_time", DateUtils.format(now, "yyyy-MM-dd HH:mm:ss"), 25 * 60 * 60);
		// Copied to an effectively final local because the filter lambda below reads it.
		Date lastSynTime = startDate;
		batchParam.put("startTime", lastSynTime);
		batchParam.put("endTime", now);
		// Mailboxes whose own syn_time lies before the window start are split off and sorted
		// oldest first, so element 0 holds the earliest syn_time; mailboxes with a null syn_time
		// stay in the normal group.
		List<DynamicObject> filterDynamicList = dynamicObjects.stream().filter(t -> {
			Date singleLastSynTime = t.getDate("syn_time");
			return singleLastSynTime != null && singleLastSynTime.before(lastSynTime);
		}).sorted(Comparator.comparing(t -> t.getDate("syn_time"))).collect(Collectors.toList());
		// 同步时间早于本次起始时间的邮箱单独拉取
		if (!CollectionUtils.isEmpty(filterDynamicList)) {
			List<DynamicObject> collect = dynamicObjects.stream().filter(t -> !filterDynamicList.contains(t))
					.collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(collect)) {
				// The normal group runs first with the shared window; batchParam is reused and its
				// startTime is overwritten below, so this call must come before that change.
				applyGetMail(collect, batchParam, batchNoMap);
			}
			// The lagging group starts at its earliest syn_time but never earlier than one day
			// back; a valid apply_down_days replaces that with now minus N days. Example: earliest
			// syn_time 3 days ago gives now minus one day with N unset, and now minus 7 days with
			// N=7.
			Date minLastSynTime = filterDynamicList.get(0).getDate("syn_time");
			if (minLastSynTime.before(DateUtils.addDay(now, -1))) {
				minLastSynTime = DateUtils.addDay(now, -1);
			}
			if ((maxCount > 0) && (maxCount <= 180)) {
				minLastSynTime = DateUtils.addDay(now, -maxCount);
			}
			batchParam.put("startTime", minLastSynTime);
			applyGetMail(filterDynamicList, batchParam, batchNoMap);
		} else {
			// With no lagging mailbox, every mailbox shares one window and one group of batches.
			applyGetMail(dynamicObjects, batchParam, batchNoMap);
		}
	}

	/**
	 * Runs one window for one group of mailboxes: it creates batches, queries tasks and may fetch
	 * files. callBatchNoMap holds only this group's entries, so queryMailTask updates only this
	 * group's batches; the entries are also copied into the caller's map. The org of the first
	 * mailbox is sent as the query org for the whole group, so the list must not be empty.
	 */
	private void applyGetMail( List<DynamicObject> dynamicObjects, JSONObject batchParam, Map<String, String> batchNoMap )
	{
		// 插入批次
		Map<String, String> callBatchNoMap = new HashMap<>(dynamicObjects.size());
		insertBatch(dynamicObjects, callBatchNoMap, batchParam);
		batchNoMap.putAll(callBatchNoMap);
		batchParam.put("orgId",
				DynamicObjectUtil.getDynamicObjectLongValue(dynamicObjects.get(0).get("createorg")));
		// 查询邮件任务
		queryMailTask(batchParam, callBatchNoMap);
		// getFile runs only when batchParam carries getFile "1", and it processes every pending
		// task it loads, not only the ones just inserted.
		if (StringUtils.equals("1", batchParam.getString("getFile"))) {
			getFile();
		}
	}

	/**
	 * 拉取待处理邮件任务的文件
	 */
	public void getFile() {
		// Loads at most 1000 tasks still in handle_status "0", ordered by id, and passes each one
		// alone to queryDetail with no form plugin, so statuses are written per task.
		try (DLock lock = DLock.create("GetMailFileTask", "GetMailFileTask")) {
			if (lock.tryLock()) {
				QFilter qFilter = new QFilter("handle_status", "=", "0");
				DynamicObject[] load = BusinessDataServiceHelper.load("rim_mail_task",
						"id, mail_address, batch_no, mail_uuid, org, total_num, task_id, handle_status, description",
						qFilter.toArray(), "id", 1000);
				if (load != null) {
					for (DynamicObject dynamicObject : load) {
						List<DynamicObject> taskDynamicObjects = new ArrayList<>(1);
						taskDynamicObjects.add(dynamicObject);
						queryDetail(taskDynamicObjects, null);
					}
				}
			} else {
				LOGGER.info("GetMailFileTask-Lock-fail");
			}
		}
	}

	/**
	 * 查询邮箱任务
	 * 
	 */
	public void queryMailTask(JSONObject param, Map<String, String> batchNoMap) {
		// Every value of the given map: the batch numbers and the org ids stored under "ORG_"
		// keys.
		Set<String> batchNoSet = batchNoMap.values().stream().collect(Collectors.toSet());
		// Pages the task list for the window and org in param, 500 per page, for at most
		// query_mail_task_count pages (100 when blank or not an integer). A failed call or a
		// missing totalPage sets every batch in the set to "2", and an empty page sets every batch
		// to "1". The last page sets "1" only on batches that ended up with no stored task. If the
		// page cap is reached first, the batches keep the "0" set by insertBatch.
		JSONObject paramJson = new JSONObject();
		int pageSize = 500;
		int currentPage = 1;
		MailApiService mailApiService = new MailApiService();
		int count = 1;
		int maxCount = 100;
		String value = ImcConfigUtil.getValue("rim_mail", "query_mail_task_count");
		if (StringUtils.isNotBlank(value)) {
			try {
				maxCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LOGGER.info("邮箱查询次数配置有误");
			}
		}
		while (count <= maxCount) {
			paramJson.put("pageNo", currentPage);
			paramJson.put("pageSize", pageSize);
			paramJson.put("startTime", param.get("startTime"));
			paramJson.put("endTime", param.get("endTime"));
			paramJson.put("orgId", param.getLong("orgId"));
			JSONObject result = mailApiService.queryTaskList(paramJson);
			if (!ResultContant.isSuccess(result)) {
				String msg = result != null ? result.getString("description")
						: ResManager.loadKDString("查询邮件异常", "GetPullEmailService_11", "imc-rim-common");
				// Remote error text is cut to 200 characters before the trace id is appended.
				if (StringUtils.isNotBlank(msg) && msg.length() > 200) {
					msg = msg.substring(0, 200);
				}
				String newMsg = String.format(ResManager.loadKDString("%1$s traceid: %2$s", "GetPullEmailService_12", "imc-rim-common"), msg,
						RequestContext.get().getTraceId());
				updateBatchStatus(batchNoSet, "2", newMsg);
				break;
			}
			JSONArray data = result.getJSONArray("data");
			if (CollectionUtils.isEmpty(data)) {
				updateBatchStatus(batchNoSet, "1", ResManager.loadKDString("无邮件信息", "GetPullEmailService_7", "imc-rim-common"));
				LOGGER.info("查询邮件任务无数据");
				break;
			}
			if (!result.containsKey("totalPage")) {
				String msg = ResManager.loadKDString("不存在分页参数", "GetPullEmailService_4", "imc-rim-common");
				updateBatchStatus(batchNoSet, "2", msg);
				break;
			}
			// 插入邮件任务
			insertMailTask(data, batchNoMap, param);
			// The loop ends after the page whose number reaches totalPage: with totalPage 3, pages
			// 1, 2 and 3 are fetched and the check fires after page 3 (4 > 3); a totalPage of 0
			// ends after page 1.
			int totalPage = result.getInteger("totalPage");
			if (currentPage + 1 > totalPage) {
				// Batches that now have at least one stored task keep their status; the rest are
				// closed as having no mail.
				QFilter batchNoFilter = new QFilter("batch_no", "in", batchNoSet);
				DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("rim_mail_task", "batch_no",
						batchNoFilter.toArray());
				Set<String> hasMailSet = new HashSet<>(batchNoSet.size());
				if (!CollectionUtils.isEmpty(dynamicObjects)) {
					for (DynamicObject dynamicObject : dynamicObjects) {
						hasMailSet.add(dynamicObject.getString("batch_no"));
					}
				}
				Set<String> noMailSet = batchNoSet.stream().filter(batchNo -> !hasMailSet.contains(batchNo))
						.collect(Collectors.toSet());
				if (!CollectionUtils.isEmpty(noMailSet)) {
					updateBatchStatus(noMailSet, "1", ResManager.loadKDString("无邮件信息", "GetPullEmailService_7", "imc-rim-common"));
				}
				break;
			}
			currentPage++;
			count++;
		}
	}

	/**
	 * Writes the same status, message and current time onto every stored batch whose batch_no is
	 * in the set; values that match no batch change nothing, and an empty set skips the query.
	 */
	private void updateBatchStatus(Set<String> batchNoSet, String status, String msg) {
		if (CollectionUtils.isEmpty(batchNoSet)) {
			return;
		}
		QFilter batchNoFilter = new QFilter("batch_no", "in", batchNoSet);
		DynamicObject[] batchDynamicObjects = BusinessDataServiceHelper.load("rim_mail_batch",
				"id, batch_no, total_num, update_time, handle_status, description", batchNoFilter.toArray());
		if (batchDynamicObjects != null && batchDynamicObjects.length > 0) {
			for (DynamicObject batchDynamicObject : batchDynamicObjects) {
				batchDynamicObject.set("handle_status", status);
				batchDynamicObject.set("description", msg);
				batchDynamicObject.set("update_time", new Date());
			}
			SaveServiceHelper.update(batchDynamicObjects);
		}
	}

	/**
	 * Turns one page of remote tasks into rim_mail_task rows in status "0" and adds the number of
	 * new tasks to each batch's total_num. Task ids are compared as the string of
	 * getIntValue("taskId"), the same form that is stored in task_id.
	 */
	private void insertMailTask(JSONArray data, Map<String, String> batchNoMap, JSONObject param) {
		if (CollectionUtils.isEmpty(data)) {
			return;
		}
		List<DynamicObject> dynamicObjects = new ArrayList<>(data.size());
		// Task ids already stored are looked up in one query for the whole page.
		Set<String> taskIdSet = data.stream().map(obj -> String.valueOf(((JSONObject)obj).getIntValue("taskId"))).collect(Collectors.toSet());
		DynamicObjectCollection existDynamicObjects = null;
		if (!CollectionUtils.isEmpty(taskIdSet)) {
			QFilter taskIdFilter = new QFilter("task_id", "in", taskIdSet);
			existDynamicObjects = QueryServiceHelper.query("rim_mail_task", "id, task_id", taskIdFilter.toArray());
		}
		Set<String> exitTaskIdSet = CollectionUtils.isEmpty(existDynamicObjects) ? new HashSet<>(0)
				: existDynamicObjects.stream().map(t -> t.getString("task_id")).collect(Collectors.toSet());
		for (int i = 0; i < data.size(); i++) {
			JSONObject jsonObject = data.getJSONObject(i);
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_mail_task");
			String receiveAddress = jsonObject.getString("receiveAddress");
			// Tasks whose receiving address has no batch in this call are dropped. Tasks already
			// stored under the same task_id are skipped, so an overlapping window does not store
			// them twice.
			if (batchNoMap.containsKey(receiveAddress)) {
				String taskId = String.valueOf(jsonObject.getIntValue("taskId"));
				if (exitTaskIdSet.contains(taskId)) {
					LOGGER.info("邮件已经下载，跳过，任务id: {}", taskId);
					continue;
				}
				// 解析邮件组织ID
				Long orgId = param.getLong("orgId");
				// The org is resolved in order: the mailbox's own org from the "ORG_" entry
				// written by insertBatch, then the orgId in param when that entry is blank or not
				// a number, then the request context org when both are missing.
				String currentOrgId = batchNoMap.get("ORG_" + receiveAddress);
				if (StringUtils.isNotBlank(currentOrgId)) {
					try {
						orgId = Long.parseLong(currentOrgId);
					} catch (NumberFormatException e) {
						LOGGER.warn("邮件组织ID格式非法，使用默认orgId, currentOrgId:{}", currentOrgId);
					}
				}
				if (orgId == null) {
					orgId = RequestContext.get().getOrgId();
				}
				String batchNo = batchNoMap.get(receiveAddress);
				dynamicObject.set("task_id", taskId);
				dynamicObject.set("org", orgId);
				dynamicObject.set("batch_no", batchNo);
				String mailSubject = StringUtils.isBlank(jsonObject.getString("mailSubject")) ? ResManager.loadKDString("无主题", "GetPullEmailService_8", "imc-rim-common") : jsonObject.getString("mailSubject");
				dynamicObject.set("mail_title", mailSubject);
				dynamicObject.set("send_address", jsonObject.getString("mailUser"));
				dynamicObject.set("mail_address", receiveAddress);
				// receive_time takes sendDate (day only); when the newSendDate key is present, it
				// is parsed with time of day and its result replaces the earlier value. A parse
				// exception is logged and keeps the previous value, and when no date results the
				// current time is stored.
				Date sendTime = null;
				try {
					sendTime = DateUtils.stringToDate(jsonObject.getString("sendDate"), "yyyy-MM-dd");
				} catch (Exception e) {
					LOGGER.warn("Failed to parse sendDate: " + jsonObject.getString("sendDate"), e);
				}
				if (jsonObject.containsKey("newSendDate")) {
					try {
						sendTime = DateUtils.stringToDate(jsonObject.getString("newSendDate"), "yyyy-MM-dd HH:mm:ss");
					} catch (Exception e) {
						LOGGER.warn("Failed to parse newSendDate: " + jsonObject.getString("newSendDate"), e);
					}
				}
				if (sendTime != null) {
					dynamicObject.set("receive_time", sendTime);
				} else {
					LOGGER.error("Both sendDate and newSendDate parsing failed for mail: " + mailSubject);
					dynamicObject.set("receive_time", new Date());
				}
				dynamicObject.set("handle_status", "0");
				dynamicObject.set("reply_flag", "0");
				// updateTime, when present and not null, fills both create_time and update_time; a
				// conversion failure is logged and the task is still added.
				try{
					if(jsonObject.containsKey("updateTime") && jsonObject.get("updateTime")!=null){
						dynamicObject.set("create_time", jsonObject.getDate("updateTime"));
						dynamicObject.set("update_time", jsonObject.getDate("updateTime"));
					}
				}catch (Exception e){
					LOGGER.info("邮箱任务时间转换异常",e);
				}
				dynamicObjects.add(dynamicObject);
			}
		}
		if (!CollectionUtils.isEmpty(dynamicObjects)) {
			// 更新批次
			Map<String, Integer> collect = dynamicObjects.stream().collect(Collectors.groupingBy(t -> t.getString("batch_no"), Collectors.collectingAndThen(Collectors.counting(), Long :: intValue)));
			QFilter batchNoFilter = new QFilter("batch_no", "in", collect.keySet());
			DynamicObject[] batchDynamicObjects = BusinessDataServiceHelper.load("rim_mail_batch",
					"id, batch_no, total_num, update_time", batchNoFilter.toArray());
			if (batchDynamicObjects != null && batchDynamicObjects.length > 0) {
				for (DynamicObject batchDynamicObject : batchDynamicObjects) {
					if (collect.containsKey(batchDynamicObject.getString("batch_no"))) {
						int newCount = batchDynamicObject.getInt("total_num") + collect.get(batchDynamicObject.getString("batch_no"));
						batchDynamicObject.set("total_num", newCount);
						batchDynamicObject.set("update_time", new Date());
					}
				}
				SaveServiceHelper.update(batchDynamicObjects);
			}
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
		}
	}

	/**
	 * 插入批次
	 */
	public void insertBatch(List<DynamicObject> dynamicObjects, Map<String, String> batchNoMap, JSONObject batchParam) {

		// Creates one batch per mailbox with a fresh batch number, the window from batchParam and
		// status "0". It fills batchNoMap with address to batch number and "ORG_" plus address to
		// org id for insertMailTask. If an address appears twice, both batches are saved but the
		// map keeps only the later batch number, so tasks attach to that one.
		List<DynamicObject> addDynamicObjects = new ArrayList<>(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			String mailAddress = dynamicObject.getString("mail_address");
			DynamicObject adddynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_mail_batch");
			String batchNo = UUID.getBatchNo("Mail");
			adddynamicObject.set("batch_no", batchNo);
			adddynamicObject.set("mail_address", mailAddress);
			adddynamicObject.set("task_type", batchParam.getString("task_type"));
			adddynamicObject.set("mail_type", batchParam.getString("mail_type"));
			adddynamicObject.set("starttime", batchParam.getDate("startTime"));
			adddynamicObject.set("endtime", batchParam.getDate("endTime"));
			// create_time and update_time take the window end, which getEmail sets to the run's
			// current time.
			adddynamicObject.set("create_time", batchParam.getDate("endTime"));
			adddynamicObject.set("update_time", batchParam.getDate("endTime"));
			adddynamicObject.set("handle_status", "0");
			long org = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("createorg"));
			adddynamicObject.set("org", org);
			batchNoMap.put(mailAddress, batchNo);
			batchNoMap.put("ORG_" + mailAddress, String.valueOf(org));
			addDynamicObjects.add(adddynamicObject);
		}
		// Every matching mailbox config gets syn_time set to the window end before any mail is
		// queried, so a later getEmail treats this mailbox as synced up to here even when the
		// query fails.
		QFilter mailaddress = new QFilter("mail_address", "in",
				dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("mail_address")).collect(Collectors.toSet()));
		DynamicObject[] mailConfigDynamicObjects = BusinessDataServiceHelper.load("rim_supplier_mail",
				"id, mail_address, syn_time", mailaddress.toArray());
		if (mailConfigDynamicObjects != null && mailConfigDynamicObjects.length > 0) {
			for (DynamicObject configDynamicObject : mailConfigDynamicObjects) {
				configDynamicObject.set("syn_time", batchParam.getDate("endTime"));
			}
			SaveServiceHelper.update(mailConfigDynamicObjects);
		}
		if (!CollectionUtils.isEmpty(addDynamicObjects)) {
			SaveServiceHelper.save(addDynamicObjects.toArray(new DynamicObject[addDynamicObjects.size()]));
		}
	}

	/**
	 * 同步邮件明细，按任务id分页拉取发票文件
	 */
	public boolean queryDetail(List<DynamicObject> taskDynamicObjects, AbstractFormPlugin plugin) {

		// Fetches the files of the given tasks, 500 per page, for at most query_mail_detail_count
		// pages (100 by default), using the org of the first task for the whole request. It
		// returns false on a failed call, an empty page, a missing totalPage or a failure while
		// storing, and each of these sets task and batch status. It returns true after the last
		// page or when the page cap is reached; in the second case statuses are not changed.
		// plugin may be null and is only used to show tips.
		JSONObject paramJson = new JSONObject();
		long org = DynamicObjectUtil.getDynamicObjectLongValue(taskDynamicObjects.get(0).get("org_id"));
		paramJson.put("orgId", org);
		List<String> taskIdList = taskDynamicObjects.stream().map(t -> t.getString("task_id")).collect(Collectors.toList());
		paramJson.put("taskIdList", taskIdList);
		int pageSize = 500;
		int currentPage = 1;
		MailApiService mailApiService = new MailApiService();
		String traceId = RequestContext.get().getTraceId();
		int count = 1;
		int maxCount = 100;
		String value = ImcConfigUtil.getValue("rim_mail", "query_mail_detail_count");
		if (StringUtils.isNotBlank(value)) {
			try {
				maxCount = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LOGGER.info("邮箱查询次数配置有误");
			}
		}
		while (count <= maxCount) {
			paramJson.put("pageNo", currentPage);
			paramJson.put("pageSize", pageSize);
			JSONObject result = mailApiService.queryTaskDetail(paramJson);
			if (!ResultContant.isSuccess(result)) {
				dealFailData(taskDynamicObjects, plugin, result);
				return false;
			}
			JSONArray data = result.getJSONArray("data");
			if (kd.bos.orm.util.CollectionUtils.isEmpty(data)) {
				String msg = ResManager.loadKDString("该邮件无文件信息", "GetPullEmailService_1", "imc-rim-common");
				updateTaskStatus(taskDynamicObjects, "1", msg);
				if(plugin != null) {
					plugin.getView().showTipNotification(msg, 2000);
				}
				return false;
			}
			if (!result.containsKey("totalPage")) {
				String msg = ResManager.loadKDString("不存在分页参数", "GetPullEmailService_4", "imc-rim-common");
				updateTaskStatus(taskDynamicObjects, "2", msg);
				if(plugin != null) {
					plugin.getView().showTipNotification(msg, 2000);
				}
				return false;
			}
			// Any Throwable from storing, errors included, is caught here so the task gets status
			// "2" instead of the exception propagating.
			try {
				// 处理邮件明细数据
				dealMailDetailResult(taskDynamicObjects, data, org);
			} catch (Throwable e) {
				LOGGER.info("同步邮件明细异常", e);
				String msg = String.format(ResManager.loadKDString("邮件入库处理异常，traceid: %1$s", "GetPullEmailService_0", "imc-rim-common"), traceId);
				if(plugin != null) {
					plugin.getView().showTipNotification(msg, 2000);
				}
				// Error code 9999 is the code dealMailDetailResult attaches to a failed token
				// request, so that case stores a cloud-sync message on the task; the tip already
				// shown above still carries the generic message.
				if (e instanceof KDException && ((KDException) e).getErrorCode().getCode().contains("9999")) {
					msg = String.format(ResManager.loadKDString("同步公有云发票异常，traceid: %1$s", "GetPullEmailService_9", "imc-rim-common"), traceId);
				}
				updateTaskStatus(taskDynamicObjects, "2", msg);
				return false;
			}
			int totalPage = result.getInteger("totalPage");
			// Same paging end rule as queryMailTask; after the last page the tasks and their
			// batches get status "1".
			if (currentPage + 1 > totalPage) {
				updateTaskStatus(taskDynamicObjects, "1", ResManager.loadKDString("已拉取邮件的所有文件", "GetPullEmailService_2", "imc-rim-common"));
				break;
			}
			currentPage++;
			count++;
		}
		return true;
	}

	/**
	 * Shows the remote description, cut to 250 characters, or a fallback text when the result is
	 * null. It then stores that text as status "2" with the trace id appended; the tip carries the
	 * text without the trace id.
	 */
	private void dealFailData(List<DynamicObject> taskDynamicObjects, AbstractFormPlugin plugin, JSONObject result) {
		String msg = result != null ? result.getString("description") : ResManager.loadKDString("查询邮件文件异常", "GetPullEmailService_10", "imc-rim-common");
		if (StringUtils.isNotBlank(msg) && msg.length() > 250) {
			msg = msg.substring(0, 250);
		}
		if(plugin != null) {
			plugin.getView().showTipNotification(msg, 2000);
		}
		String newMsg = String.format(ResManager.loadKDString("%1$s traceid: %2$s", "GetPullEmailService_12", "imc-rim-common"), msg, RequestContext.get().getTraceId());
		updateTaskStatus(taskDynamicObjects, "2", newMsg);
	}

	/**
	 * Sets the status on each task, and the description only when msg is not blank, then copies
	 * the same status and message onto every batch those tasks belong to, so a batch shows the
	 * last task written through here. Batches are updated before the task rows.
	 */
	private void updateTaskStatus(List<DynamicObject> taskDynamicObjects, String status, String msg) {
		if (CollectionUtils.isEmpty(taskDynamicObjects)) {
			return;
		}
		Set<String> batchNoSet = new HashSet<>(16);
		for (DynamicObject taskDynamicObject : taskDynamicObjects) {
			taskDynamicObject.set("handle_status", status);
			if (StringUtils.isNotBlank(msg)) {
				taskDynamicObject.set("description", msg);
			}
			batchNoSet.add(taskDynamicObject.getString("batch_no"));
		}
		if (CollectionUtils.isEmpty(batchNoSet)) {
			return;
		}
		updateBatchStatus(batchNoSet, status, msg);
		SaveServiceHelper.update(taskDynamicObjects.toArray(new DynamicObject[taskDynamicObjects.size()]));
	}

	/**
	 * Stores one page of file records and syncs their invoices. Files from mailboxes with
	 * region_type "1" may first be saved as oversea invoices; their serial number replaces the
	 * remote one and is left out of the sync set. Example: task 11 returns files with serials S1
	 * and S2 plus one oversea file saved as O1; the task's total_num grows by 3, its mailbox's
	 * syn_count by 2, and S1 and S2 are synced.
	 */
	private static void dealMailDetailResult(List<DynamicObject> taskDynamicObjects, JSONArray data,
			long org) {
		List<DynamicObject> dynamicObjects = new ArrayList<>(data.size());
		Set<String> totalSerialNoSet = new HashSet<>(data.size());
		Map<String, List<String>> serialNoMap = new HashMap<>(data.size());
		Map<String, Integer> totleFileMap = new HashMap<>(data.size());
		//邮箱发票识别，判断是否需要对海外发票进行识别，海外发票进行OCR识别，保存发票、保存文件归档
		Map<String, String> batchNoMap = buildBatchNoMapWithRegionType(taskDynamicObjects);
		for (int i = 0; i < data.size(); i++) {
			JSONObject jsonObject = data.getJSONObject(i);
			String taskId = String.valueOf(jsonObject.getLong("taskId"));
			String regionType = batchNoMap.get(taskId + TASK_REGION_TYPE_PRE);
			// Oversea handling runs per file before the record is built and saves invoices at
			// once, before the transaction block below is opened.
			String overSeaInvoiceSerialNo = getAndSaveOverSeaInvoice(jsonObject, regionType, org);
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_mail_file");
			dynamicObject.set("org", org);
			dynamicObject.set("batch_no", batchNoMap.get(taskId));
			dynamicObject.set("task_id", taskId);
			dynamicObject.set("create_time", jsonObject.getDate("createTime"));
			dynamicObject.set("file_name", jsonObject.getString("attachName"));
			dynamicObject.set("invoice_code", jsonObject.getString("invoiceCode"));
			dynamicObject.set("invoice_no", jsonObject.getString("invoiceNo"));
			String serialNo = jsonObject.getString("serialNo");
			if (StringUtils.isNotEmpty(overSeaInvoiceSerialNo)) {
				serialNo = overSeaInvoiceSerialNo;
			}
			dynamicObject.set("serial_no", serialNo);
			// A remote serial joins the sync set and the per-task list used for syn_count only
			// when it is non-empty and the file was not saved as an oversea invoice.
			if (!kd.bos.util.StringUtils.isEmpty(jsonObject.getString("serialNo")) && StringUtils.isEmpty(overSeaInvoiceSerialNo)) {
				totalSerialNoSet.add(jsonObject.getString("serialNo"));
				if (serialNoMap.containsKey(taskId)) {
					serialNoMap.get(taskId).add(jsonObject.getString("serialNo"));
				} else {
					List<String> serialNoList = new ArrayList<>();
					serialNoList.add(jsonObject.getString("serialNo"));
					serialNoMap.put(taskId, serialNoList);
				}
			}
			// Every file counts toward its task's total, with or without a serial number.
			totleFileMap.put(taskId, totleFileMap.getOrDefault(taskId, 0) + 1);
			if (jsonObject.getString("invoiceDate") != null) {
				dynamicObject.set("invoice_date",
						DateUtils.stringToDate(jsonObject.getString("invoiceDate"), "yyyy-MM-dd"));
			}
			dynamicObject.set("saler_name", jsonObject.getString("salerName"));
			dynamicObject.set("saler_tax_no", jsonObject.getString("salerTaxNo"));
			dynamicObject.set("check_status", jsonObject.getString("checkStatus"));
			// 解析状态1、2统一记为1
			String parseStatus = jsonObject.getString("parseState");
			if (StringUtils.isNotBlank(parseStatus)) {
				// Example: parseState "2" is stored as "1"; any other value, blank included, is
				// stored as given.
				parseStatus = StringUtils.equals(parseStatus, "1") || StringUtils.equals(parseStatus, "2") ? "1" : parseStatus;
			}
			dynamicObject.set("handle_status", parseStatus);
			dynamicObject.set("description", jsonObject.getString("failMsg"));
			dynamicObject.set("file_url", jsonObject.getString("fileUrl"));
			dynamicObjects.add(dynamicObject);
		}
		// 累计任务文件数量与邮箱同步数量
		Map<String, Integer> mailAddressMap = new HashMap<>();
		// Each task gains its file count. Each mailbox gains the serial count of all its tasks in
		// this page, summed when several tasks share an address.
		for (DynamicObject taskDynamicObject :
				taskDynamicObjects) {
			if (totleFileMap.containsKey(taskDynamicObject.getString("task_id"))) {
				taskDynamicObject.set("total_num", taskDynamicObject.getInt("total_num") + totleFileMap.getOrDefault(taskDynamicObject.getString("task_id"), 0));
			}
			if (serialNoMap.containsKey(taskDynamicObject.getString("task_id"))) {
				String mailAddress = taskDynamicObject.getString("mail_address");
				mailAddressMap.put(mailAddress, mailAddressMap.getOrDefault(mailAddress, 0) + serialNoMap.get(taskDynamicObject.getString("task_id")).size());
			}
		}
		List<DynamicObject> addConfigDynamicObjects = new ArrayList<>(16);
		if (!MapUtils.isEmpty(mailAddressMap)) {
			QFilter mailaddressQilter = new QFilter("mail_address", "in", mailAddressMap.keySet());
			DynamicObject[] configDynamicObjects = BusinessDataServiceHelper.load("rim_supplier_mail", "id, syn_count, mail_address, modifytime", mailaddressQilter.toArray());
			for (DynamicObject dynamicObject : configDynamicObjects) {
				if (mailAddressMap.containsKey(dynamicObject.getString("mail_address"))) {
					dynamicObject.set("syn_count", dynamicObject.getInt("syn_count") + mailAddressMap.getOrDefault(dynamicObject.getString("mail_address"), 0));
					dynamicObject.set("modifytime", new Date());
					addConfigDynamicObjects.add(dynamicObject);
				}
			}
		}

		// File rows, mailbox counts and task counts are saved first, then the serial sync runs
		// inside the same transaction block; any Throwable marks it for rollback and is rethrown
		// to queryDetail.
		try (TXHandle h = TX.required()) {
			try {
				// 保存邮件明细
				if (!kd.bos.orm.util.CollectionUtils.isEmpty(dynamicObjects)) {
					SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
				}
				// 更新邮箱配置表的同步数量
				if (!kd.bos.orm.util.CollectionUtils.isEmpty(addConfigDynamicObjects)) {
					SaveServiceHelper.update(
							addConfigDynamicObjects.toArray(new DynamicObject[addConfigDynamicObjects.size()]));
				}
				// 更新任务文件数量
				SaveServiceHelper.update(taskDynamicObjects.toArray(new DynamicObject[0]));

				// 按流水号同步发票
				if (!kd.bos.orm.util.CollectionUtils.isEmpty(totalSerialNoSet)) {
					AwsFpyService service = AwsFpyService.newInstance();
					String token = null;
					try {
						token = service.getAccessToken(org);
					} catch (Exception e) {
						// Wrapped with code 9999 so queryDetail can tell a token failure apart and
						// store its specific message.
						throw new KDException(e, new ErrorCode("9999", ResManager.loadKDString("获取token失败", "GetPullEmailService_5", "imc-rim-common")));
					}
					// The serial set goes through a JSON round trip to become the JSONArray the
					// sync call takes.
					InvoiceHisDataSyncService.syncBySerialsNew(org, RequestContext.get(),
							service, token, JSON.parseArray(JSON.toJSONString(totalSerialNoSet)),
							"邮箱取票");
				}
			} catch (Throwable e) {
				LOGGER.error("同步邮件明细异常", e);
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Returns the serial number of a saved oversea invoice, or "" when the region type is not "1"
	 * (null included), the file carries no OCR recognition data, merging yields nothing, or saving
	 * gives no serial.
	 */
	private static String getAndSaveOverSeaInvoice(JSONObject jsonObject, String regionType, long org) {
		if (!"1".equals(regionType)) {
			return "";
		}
		JSONObject recognitionResult = extractRecognitionResult(jsonObject);
		if (recognitionResult == null) {
			return "";
		}
		OverseaHelper overseaHelper = new OverseaHelper();
		JSONArray invoiceData = overseaHelper.mergeData(recognitionResult.getJSONArray("data"));
		if (invoiceData == null || invoiceData.isEmpty()) {
			return "";
		}
		return saveOverseaInvoice(invoiceData, jsonObject, org);
	}

	/**
	 * Only the first element of ocrResultJson is read, and its recognitionResult must have a
	 * non-null data entry.
	 */
	private static JSONObject extractRecognitionResult(JSONObject jsonObject) {
		JSONArray ocrResultJsonArr = jsonObject.getJSONArray("ocrResultJson");
		if (ocrResultJsonArr == null || ocrResultJsonArr.isEmpty()) {
			return null;
		}
		JSONObject ocrResultJson = ocrResultJsonArr.getJSONObject(0);
		if (ocrResultJson == null) {
			return null;
		}
		JSONObject recognitionResult = ocrResultJson.getJSONObject("recognitionResult");
		if (recognitionResult == null || recognitionResult.get("data") == null) {
			return null;
		}
		return recognitionResult;
	}

	/**
	 * Only the first converted entity is saved, even when the recognition data converts into
	 * several. The invoice is marked as coming from email, with the file URL as its PDF, and a
	 * file collection record is written only when the save returns a serial number.
	 */
	private static String saveOverseaInvoice(JSONArray invoiceData, JSONObject jsonObject, long org) {
		String fileUrl = jsonObject.getString("fileUrl");
		List<Object> entityList = Lists.newArrayList();
		ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceData, "items");
		if (entityList.isEmpty()) {
			return "";
		}
		InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode() + "");
		if (invoiceSaveService == null) {
			return "";
		}
		JSONObject recognitionInfo = JSON.parseObject(JSONObject.toJSONString(entityList.get(0)));
		if (recognitionInfo == null) {
			return "";
		}
		recognitionInfo.put("pdfUrl", fileUrl);
		recognitionInfo.put("orgId", org);
		recognitionInfo.put("org_id", org);
		recognitionInfo.put("resource", "email");
		recognitionInfo.put("syncAll", "1");
		recognitionInfo.put("isOriginal", "true");
		recognitionInfo.put("synConvert", "true");
		recognitionInfo.put("fileType", "1");
		InvoiceSaveResult saveResult = invoiceSaveService.save(recognitionInfo);
		String serialNo = saveResult != null ? saveResult.getSerialNo() : "";
		if (StringUtils.isNotEmpty(serialNo)) {
			saveOverSeaFileColl(recognitionInfo, org, serialNo, jsonObject);
		}
		return serialNo;
	}

	/**
	 * The collection record is saved first so that it has a primary key; the file is then
	 * downloaded, uploaded again and attached to that record. A failure in the attachment step is
	 * only logged, which leaves the saved record without an attachment.
	 */
	private static void saveOverSeaFileColl(JSONObject recognitionInfo, long org, String serialNo, JSONObject jsonObject) {
		String attachName = jsonObject.getString("attachName");
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_file_coll_oversea");
		dynamicObject.set("org", org);
		dynamicObject.set("billno", UUID.getBatchNo());
		dynamicObject.set("serialno", serialNo);
		dynamicObject.set("resource", "email");
		dynamicObject.set("status", "3");
		dynamicObject.set("colltime", jsonObject.getDate("createTime"));
		dynamicObject.set("createtime", jsonObject.getDate("createTime"));
		dynamicObject.set("filename", attachName);
		dynamicObject.set("invoicecode", recognitionInfo.getString("invoiceCode"));
		dynamicObject.set("invoiceno", recognitionInfo.getString("invoiceNo"));
		dynamicObject.set("billstatus", "C");
		ImcSaveServiceHelper.save(dynamicObject);
		LOGGER.info("保存海外发票邮件文件归集记录成功，开始保存附件:{}", recognitionInfo);
		try {
			String innerFileUrl = FileUtils.downLoadAndUpload(jsonObject.getString("fileUrl"), attachName);
			TaxPoolDataSyncService taxPoolDataSyncService = new TaxPoolDataSyncService();
			taxPoolDataSyncService.updateFileToForm("rim_file_coll_oversea", dynamicObject.getPkValue(), "attachmentpanel", innerFileUrl, attachName);
			LOGGER.info("保存海外发票邮件文件归集保存附件完成");
		} catch (Exception e) {
			LOGGER.error("保存海外发票邮件文件归集保存附件出现异常", e);
		}
	}

	/**
	 * Runs one rim_supplier_mail query per task and takes region_type from the first matching row.
	 * A mailbox with no config row gets no region entry, so its files are not treated as oversea.
	 * Tasks that share a task id overwrite each other's entries.
	 */
	private static Map<String, String> buildBatchNoMapWithRegionType(List<DynamicObject> taskDynamicObjects) {
		Map<String, String> batchNoMap = new HashMap<>(8);
		for (DynamicObject t : taskDynamicObjects) {
			String taskId = t.getString("task_id");
			String batchNo = t.getString("batch_no");
			batchNoMap.put(taskId, batchNo);
			QFilter mailAddressQFilter = new QFilter("mail_address", "=", t.getString("mail_address"));
			DynamicObjectCollection configDynamicObjects = QueryServiceHelper.query("rim_supplier_mail", "region_type", mailAddressQFilter.toArray());
			if (configDynamicObjects != null && configDynamicObjects.size() > 0) {
				String regionType = configDynamicObjects.get(0).getString("region_type");
				batchNoMap.put(taskId + TASK_REGION_TYPE_PRE, regionType);
			}
		}
		return batchNoMap;
	}
}
