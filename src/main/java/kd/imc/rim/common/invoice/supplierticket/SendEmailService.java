/*
 * Sends reply emails to suppliers for mailbox tasks that have finished processing. sendEmail picks
 * pending rim_mail_task rows and pairs each with the enabled rim_supplier_mail configuration for
 * the same mailbox. For each pair, startSendMail first probes the SMTP server, then counts the
 * task's rim_mail_file rows, fills the configured subject and body templates, optionally attaches
 * an Excel export of those rows, and sends one message. Every outcome is written back through
 * updateReplyFlag with a non-zero reply_flag, so the task is never picked up again. A cache flag
 * makes the network steps return success without connecting, for unit tests.
 */
package kd.imc.rim.common.invoice.supplierticket;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.supplierticket.MsgResponse;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no per-instance state, so one instance can run sendEmail repeatedly; the named lock in
 * sendEmail keeps concurrent runs apart.
 */
public class SendEmailService {

    private static Log LOGGER = LogFactory.getLog(SendEmailService.class);

    /**
     * 发送电子邮件
     */
    public void sendEmail() {
        // The lock is tried without waiting and released when the try-with-resources block closes.
        // If another run already holds "SendMailTask", this call logs and returns at once, so two
        // runs never send replies for the same pending tasks.
        try (DLock lock = DLock.create("SendMailTask", "SendMailTask")) {
            if (!lock.tryLock()) {
                LOGGER.info("SendMailTask-Lock-fail");
                return;
            }
            // Only tasks that finished handling (handle_status 1), have at least one file
            // (total_num above 0) and are still unanswered (reply_flag 0) qualify. One run loads
            // at most 500 tasks, ordered by id, so a larger backlog drains over several runs.
            QFilter qFilter = new QFilter("handle_status", "=", "1");
            QFilter totalFilter = new QFilter("total_num", ">", 0);
            QFilter replyFilter = new QFilter("reply_flag", "=", "0");
            DynamicObject[] load = BusinessDataServiceHelper.load("rim_mail_task",
                "id, mail_address, send_address, batch_no, org, total_num, task_id, handle_status, description, reply_flag,update_time",
                new QFilter[] {qFilter, totalFilter, replyFilter}, "id", 500);
            if (load == null) {
                return;
            }
            // The distinct sender mailboxes of all loaded tasks feed a single configuration query
            // instead of one query per task.
            Set<String> mailAddressSet =
                Arrays.asList(load).stream().map(t -> t.getString("mail_address")).collect(Collectors.toSet());
            QFilter mailaddressFilter = new QFilter("mail_address", "in", mailAddressSet);
            QFilter enableEmailFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection configDynamicObjects =
                QueryServiceHelper.query("rim_supplier_mail", "id,mail_name, mail_address,auth_code," + "auto_reply,"
                    + "smtp_address,send_port,send_auth_code,send_encrypt,send_file," + "mail_title,mail_body_tag,"
                    + "multifields", new QFilter[] {mailaddressFilter, enableEmailFilter}, "id", 500);
            if (!CollectionUtils.isEmpty(configDynamicObjects)) {
                // Keyed by mail_address. If two enabled configurations share an address, the merge
                // function keeps the first one returned, which is the lower id because the query
                // orders by id.
                Map<String, DynamicObject> configMap = configDynamicObjects.stream()
                    .collect(Collectors.toMap(t -> t.getString("mail_address"), t -> t, (k1, k2) -> k1));
                for (DynamicObject taskDynamicObject : load) {
                    DynamicObject configDynamic = configMap.get(taskDynamicObject.getString("mail_address"));
                    // A task whose mailbox has no enabled configuration is skipped without any
                    // update. It keeps reply_flag 0 and is loaded again on the next run.
                    if (configDynamic != null) {
                        startSendMail(taskDynamicObject, configDynamic);
                    }
                }
            } else {
                LOGGER.info("SendMailTask-configDynamicObjects-null");
                // Reached only when none of the loaded mailboxes has an enabled configuration.
                // Every loaded task is then marked reply_flag 1 with this reason and drops out of
                // the queue.
                updateReplyFlag(load, "1",
                    ResManager.loadKDString("启用的邮箱配置为空", "GetPullEmailService_6", "imc-rim-common"));
            }
        }
    }

    private void startSendMail(DynamicObject taskDynamicObject, DynamicObject configDynamic) {
        // 检查发邮件服务连接
        String testResult = testMailServer(configDynamic);
        // testMailServer returns an empty string on success and a readable reason otherwise. Any
        // non-blank result marks the task reply_flag 2 with that reason, and nothing is sent.
        if (StringUtils.isNotBlank(testResult)) {
            LOGGER.info("连接错误" + testResult);
            updateReplyFlag(new DynamicObject[] {taskDynamicObject}, "2", testResult);
            return;
        }

        // 获取明细
        QFilter qFilter = new QFilter("task_id", "=", taskDynamicObject.getString("task_id"));
        // This task's file rows, up to 1000 ordered by id, supply the totals for the placeholders.
        DynamicObjectCollection detailObjects = QueryServiceHelper.query("rim_mail_file", "id, serial_no,handle_status",
            new QFilter[] {qFilter}, "id", 1000);
        // With no file rows there is nothing to report, so the task is closed with reply_flag 1
        // instead of sending an empty summary.
        if (CollectionUtils.isEmpty(detailObjects)) {
            LOGGER.info("不存在邮件文件信息");
            updateReplyFlag(new DynamicObject[] {taskDynamicObject}, "1",
                ResManager.loadKDString("不存在邮件文件信息，不需要回复邮件", "SendEmailService_4", "imc-rim-common"));
            return;
        }
        Map<String, Object> totleParam = new HashMap<>(3);
        totleParam.put("count", detailObjects.size());
        int failedCount = 0;
        int successCount = 0;
        // Only handle_status "1" counts as a success; any other value, including null, counts as a
        // failure. For example, five rows with statuses 1, 1, 1, 2 and null give count 5,
        // success_count 3 and failed_count 2.
        for (DynamicObject detailObject : detailObjects) {
            if (StringUtils.equals("1", detailObject.getString("handle_status"))) {
                successCount++;
            } else {
                failedCount++;
            }
        }
        totleParam.put("success_count", successCount);
        totleParam.put("failed_count", failedCount);

        // Subject and body templates come from the mailbox configuration, not from the task. Every
        // task for one mailbox therefore gets the same wording with its own counts.
        String title = configDynamic.getString("mail_title");
        String originContent = configDynamic.getString("mail_body_tag");
        // 替换占位符
        title = SupplierMailSettinHelper.replacePlaceholder(title, totleParam, Boolean.TRUE);
        String emailBody = SupplierMailSettinHelper.replacePlaceholder(originContent, totleParam, Boolean.FALSE);
        // 获取接收人的邮箱地址
        String reciverEmail = taskDynamicObject.getString("send_address");
        // 获取发送附件
        Map<String, String> attachedMap = new HashMap<>(1);
        // The attachment map key is the task_id, not a file id. setAttachement passes it to
        // getFileBytes, which builds the workbook from this task's file rows at send time. The
        // value is only the file name shown to the recipient.
        if (configDynamic.getBoolean("send_file")) {
            LOGGER.info("发送附件");
            // 生成excel发送附件
            attachedMap.put(taskDynamicObject.getString("task_id"),
                ResManager.loadKDString("邮件文件详情.xlsx", "SendEmailService_7", "imc-rim-common"));
        }
        // 默认使用自己的方式发回复邮件
        MsgResponse msgResponse = sendAttachementEmailBySelf(configDynamic, reciverEmail, title, emailBody, attachedMap);

        // "0000" is the only success code that sendAttachementEmailBySelf produces. A failure
        // carries "0005" and a message, and that message becomes the task description under
        // reply_flag 4.
        boolean isSuccess = StringUtils.equals("0000", msgResponse.getErrorCode());
        if (!isSuccess) {
            LOGGER.info("邮件发送失败");
            updateReplyFlag(new DynamicObject[] {taskDynamicObject}, "4", msgResponse.getErrorMsg());
        } else {
            LOGGER.info("邮件发送成功");
            updateReplyFlag(new DynamicObject[] {taskDynamicObject}, "3",
                ResManager.loadKDString("已自动回复", "SendEmailService_8", "imc-rim-common"));
        }
    }

    /**
     * 通过发邮箱库发送带附件的邮件
     * 
     * @param emailObject
     *            邮箱配置
     * @param reciverEmail
     *            接收人邮箱
     * @param title
     *            邮件标题
     * @param content
     *            邮件内容
     * @param attachedMap
     *            附件
     * @return 发送结果
     */
    private MsgResponse sendAttachementEmailBySelf(DynamicObject emailObject, String reciverEmail, String title,
        String content, Map<String, String> attachedMap) {
        MsgResponse response = new MsgResponse();
        // A null session means getEmailSession caught an exception while building the session. It
        // is reported with the same 0005 code as a send failure.
        Session emailSession = getEmailSession(emailObject);
        if (emailSession == null) {
            LOGGER.error("获取邮箱连接失败");
            response.setErrorCode("0005");
            response.setErrorMsg(ResManager.loadKDString("获取邮箱连接失败", "SendEmailService_6", "imc-rim-common"));
            return response;
        }
        MimeMessage message = new MimeMessage(emailSession) {
            // 引用外部变量
            @Override
            protected void updateMessageID() throws MessagingException {
                // 自定义生成的messageId
                String customMessageID = '<' + UUID.getRandomString(20, true, true) + '.' + reciverEmail + '>';
                LOGGER.info("生成的messageId为" + customMessageID);
                setHeader("Message-ID", customMessageID);
            }
        };

        try {
            // A null or blank mail_name becomes an empty personal name before the From address is
            // built.
            String clientname =
                StringUtils.isBlank(emailObject.getString("mail_name")) ? "" : emailObject.getString("mail_name");
            // 设置发件人
            InternetAddress from = new InternetAddress(emailObject.getString("mail_address"), clientname);
            message.setFrom(from);
            // 设置收件人
            String[] reciverEmailArray = reciverEmail.split(";");
            InternetAddress[] adds = new InternetAddress[reciverEmailArray.length];
            for (int i = 0; i < reciverEmailArray.length; i++) {
                adds[i] = new InternetAddress(reciverEmailArray[i]);
            }
            message.setRecipients(Message.RecipientType.TO, adds);

            // 设置邮件发送时间
            message.setSentDate(new Date());
            // 设置邮件主题
            message.setSubject(title, "UTF-8");
            // 设置邮件内容
            setAttachement(message, content, attachedMap);

            // 单元测试
            if (isUnitTest()) {
                // In unit-test mode the full message, including any attachment, is built but never
                // sent, and success is reported.
                response.setErrorCode("0000");
                LOGGER.info("单元测试--自动回复完成");
                return response;
            }

            // 发送邮件
            Transport.send(message);
            response.setErrorCode("0000");
            LOGGER.info("已自动回复");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            response.setErrorCode("0005");
            // The exception text is cut to 200 characters because it ends up in the task's
            // description field through updateReplyFlag.
            String errorMsg = subDescription(e.getMessage());
            response.setErrorMsg(errorMsg);
        }
        return response;
    }

    /**
     * 设置邮件内容
     *
     * @param message
     *            邮件消息对象
     * @param content
     *            邮件内容
     * @param attachedMap
     *            key文件id，value附件名称
     * @throws Exception
     *             异常
     */
    private static void setAttachement(MimeMessage message, String content, Map<String, String> attachedMap)
        throws Exception {
        // The HTML body is always the first part of a multipart message, even when no attachment
        // follows.
        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent(content, "text/html;charset=utf-8");
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        if (!MapUtils.isEmpty(attachedMap)) {
            for (Map.Entry<String, String> entry : attachedMap.entrySet()) {
                // Each key is a task id. getFileBytes returns null for missing data or any
                // failure, and the loop then stops. The message is still sent with the body and
                // any attachments already added.
                byte[] fileBytes = getFileBytes(entry.getKey());
                if (fileBytes == null) {
                    LOGGER.error("文件不存在");
                    break;
                }
                MimeBodyPart attachmentBody = new MimeBodyPart();
                // MimeUtility.encodeText turns a non-ASCII file name, such as the localized one
                // from startSendMail, into a header-safe encoded word. A pure ASCII name passes
                // through unchanged.
                attachmentBody.setHeader("Content-Disposition",
                    "attachment; filename=\"" + MimeUtility.encodeText(entry.getValue()) + "\"");
                attachmentBody.setHeader("Content-Transfer-Encoding", "base64");
                attachmentBody.setHeader("Content-Type", "application/octet-stream");
                attachmentBody.setContent(fileBytes, "application/octet-stream");
                multipart.addBodyPart(attachmentBody);
            }
        }
        message.setContent(multipart);
    }

    private static byte[] getFileBytes(String taskId) throws Exception {
        try {
            // 获取下载明细详情
            QFilter taskIdFilter = new QFilter("task_id", "=", taskId);
            // This task's file rows, up to 1000, become the data rows of the workbook. With no
            // rows there is nothing to export, and null is returned.
            DynamicObjectCollection detailCollection = QueryServiceHelper.query("rim_mail_file",
                "create_time,file_name,invoice_no,invoice_code,serial_no,invoice_date,saler_name,saler_tax_no,check_status,handle_status,description,file_url,task_id",
                taskIdFilter.toArray(), "id", 1000);
            if (CollectionUtils.isEmpty(detailCollection)) {
                return null;
            }

            // 获取模板
            QFilter templateFilter = new QFilter("bizobject", "=", "rim_mail_file");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter typeFilter = new QFilter("templatetype", "=", "EXPT");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_importtemplate", "id",
                new QFilter[] {templateFilter, enableFilter, typeFilter}, "id", 1);
            if (CollectionUtils.isEmpty(dynamicObjects) || dynamicObjects.get(0).getLong("id") == 0) {
                return null;
            }
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(dynamicObjects.get(0).getLong("id"),
                    EntityMetadataCache.getDataEntityType("bos_importtemplate"));
            DynamicObjectCollection treeentryentity = dynamicObject.getDynamicObjectCollection("treeentryentity");
            if (CollectionUtils.isEmpty(treeentryentity)) {
                return null;
            }
            // Only entries with both isfield and isimport true become columns, sorted by seq.
            // Reordering the template's entries therefore reorders the columns.
            List<DynamicObject> filterCollection = treeentryentity.stream()
                .filter(t -> t.getBoolean("isfield") && t.getBoolean("isimport"))
                .sorted(Comparator.comparing(t -> t.getInt("seq"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(filterCollection)) {
                return null;
            }

            // 头字段
            Map<String, String> headNameMap = new HashMap<>(16);
            // Maps every field key of rim_mail_file to its localized display name, not just the
            // template's columns; the whole map is passed on.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_mail_file");
            Map<String, IDataEntityProperty> fields = mainEntityType.getAllFields();
            for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
                headNameMap.put(field.getKey(), field.getValue().getDisplayName().getLocaleValue());
            }

            List<Map<String, Object>> modelMap =
                filterCollection.stream().map(DynamicObjectUtil::dynamicObject2Map).collect(Collectors.toList());
            List<Map<String, Object>> dataMap = detailCollection.stream().map(DynamicObjectUtil::dynamicObjectToMap)
                .collect(Collectors.toList());
            // 输出excel
            return ExcelHelper.generateExcelFromMaps(headNameMap, modelMap, dataMap);
        } catch (Exception e) {
            // Any exception while querying or building the workbook is logged and turned into
            // null, which setAttachement treats the same as a missing file.
            LOGGER.error("生成excel异常", e);
            return null;
        }
    }

    /**
     * 
     * <p>
     * 描述超过长度，截取部分内容
     */
    protected static String subDescription(String description) {
        // Null or blank input is returned unchanged. For example, a 350-character message becomes
        // its first 200 characters, and a 120-character message is kept whole.
        if (StringUtils.isNotBlank(description) && description.length() > 200) {
            description = description.substring(0, 200);
        }
        return description;
    }

    private String testMailServer(DynamicObject configDynamic) {
        // Uses the same session settings as the real send, so a wrong host, port or encryption
        // choice is caught before any message is built.
        Session session = getEmailSession(configDynamic);
        if (session == null) {
            return ResManager.loadKDString("邮箱连接异常", "SendEmailService_0", "imc-rim-common");
        }
        try {
            String protocol = "smtp";
            Transport transport = session.getTransport(protocol);
            // The sending authorization code wins when it is present; otherwise auth_code is used.
            // All three session builders apply the same fallback.
            String passwd = StringUtils.isNotBlank(configDynamic.getString("send_auth_code"))
                ? configDynamic.getString("send_auth_code") : configDynamic.getString("auth_code");
            // The test check comes after getTransport, so a session that cannot provide an smtp
            // transport still fails in tests. Only the real connection is skipped.
            if (isUnitTest()) {
                return "";
            }
            // Opening and closing a connection checks reachability and credentials only. The real
            // send later opens its own connection through Transport.send.
            transport.connect(configDynamic.getString("mail_address"), passwd);
            transport.close();
            return "";
        } catch (AuthenticationFailedException e) {
            // AuthenticationFailedException is a subclass of MessagingException, so it has to be
            // caught first to report the more specific reason.
            LOGGER.error("用户验证失败", e);
            return ResManager.loadKDString("用户验证失败", "SendEmailService_1", "imc-rim-common");
        } catch (MessagingException e) {
            LOGGER.error("无法连接到服务器", e);
            return ResManager.loadKDString("无法连接到服务器", "SendEmailService_2", "imc-rim-common");
        } catch (Exception e) {
            // IllegalArgumentException gets a fixed localized reason. Any other exception returns
            // its raw message as the reason.
            if (e instanceof IllegalArgumentException) {
                LOGGER.error("参数错误", e);
                return ResManager.loadKDString("参数错误", "SendEmailService_3", "imc-rim-common");
            }
            return e.getMessage();
        }
    }

    private Boolean isUnitTest() {
        // Returns TRUE only when the cache entry is exactly "1". A missing entry or any other
        // value means real network traffic.
        String mailUnittest = CacheHelper.get("rim_send_mail_unittest");
        if (StringUtils.equals("1", mailUnittest)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 
     * <p>
     * 生成邮件连接会话
     */
    private Session getEmailSession(DynamicObject configDynamic) {
        // With encryption off the session uses plain SMTP. With encryption on, port 587 uses
        // STARTTLS and any other port, such as 465, uses an SSL socket from the start.
        boolean ssl = configDynamic.getBoolean("send_encrypt");
        int port = configDynamic.getInt("send_port");
        String serverAddress = configDynamic.getString("smtp_address");
        String userName = configDynamic.getString("mail_address");
        LOGGER.info(String.format("连接配置host:%s,port:%s,username:%s", serverAddress, port, userName));
        try {
            if (ssl) {
                if (port == 587) {
                    // 使用START/TLS连接服务器
                    return getStartTlsSession(configDynamic);
                } else {
                    // SSL链接服务器-使用普通的 SSL 设置
                    return getSSLSession(configDynamic);
                }
            } else {
                // 非SSL连接
                return getNonSSLSession(configDynamic);
            }
        } catch (Exception e) {
            // A builder exception becomes null. Both testMailServer and sendAttachementEmailBySelf
            // report a null session as a connection failure.
            LOGGER.error("获取邮箱连接异常", e);
            return null;
        }
    }

    /**
     * 
     * <p>
     * 非SSL连接
     */
    private static Session getNonSSLSession(DynamicObject email) {
        int port = email.getInt("send_port");
        String serverAddress = email.getString("smtp_address");
        Properties properties = new Properties();
        // No ssl or starttls property is set here, so the connection stays unencrypted unless the
        // per-host extension properties add one.
        properties.setProperty("mail.smtp.host", serverAddress);
        properties.setProperty("mail.smtp.auth", "true");
        properties.setProperty("mail.smtp.port", String.valueOf(port));

        String userName = email.getString("mail_address");
        String passwd = StringUtils.isNotBlank(email.getString("send_auth_code")) ? email.getString("send_auth_code")
            : email.getString("auth_code");

        properties.setProperty("mail.user", userName);
        properties.setProperty("mail.password", passwd);
        setSendMailTimeOut(properties);
        // Extension properties are applied last, so they can override anything set above,
        // including the timeouts.
        addExtProperties(properties, serverAddress);

        // Transport.send connects without explicit credentials, so JavaMail asks this
        // Authenticator for them. The captured userName and passwd are the same values placed in
        // mail.user and mail.password.
        Authenticator authenticator = new Authenticator() {
            /**
             * 继承自抽象类 Authenticator
             */
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, passwd);
            }
        };
        return Session.getInstance(properties, authenticator);
    }

    /**
     * 
     * <p>
     * SSL设置实例
     */
    private static Session getSSLSession(DynamicObject email) {
        Properties properties = new Properties();
        int port = email.getInt("send_port");
        String serverAddress = email.getString("smtp_address");
        properties.setProperty("mail.smtp.host", serverAddress);
        properties.setProperty("mail.smtp.port", String.valueOf(port));
        properties.setProperty("mail.smtp.auth", "true");
        // mail.smtp.ssl.enable wraps the socket in TLS from the first byte, and the protocol list
        // limits negotiation to TLS 1.2 or 1.3. An extension entry of "" for
        // mail.smtp.ssl.protocols removes that limit for the host.
        properties.setProperty("mail.smtp.ssl.enable", "true");
        properties.setProperty("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");

        String userName = email.getString("mail_address");
        String passwd = StringUtils.isNotBlank(email.getString("send_auth_code")) ? email.getString("send_auth_code")
            : email.getString("auth_code");

        properties.setProperty("mail.user", userName);
        properties.setProperty("mail.password", passwd);
        setSendMailTimeOut(properties);
        addExtProperties(properties, serverAddress);
        Authenticator authenticator = new Authenticator() {
            /**
             * 继承自抽象类 Authenticator
             */
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, passwd);
            }
        };
        return Session.getInstance(properties, authenticator);
    }

    /**
     * 
     * <p>
     * SSL设置实例 使用START/TLS连接服务器
     */
    private static Session getStartTlsSession(DynamicObject email) {
        Properties properties = new Properties();
        int port = email.getInt("send_port");
        String serverAddress = email.getString("smtp_address");
        properties.setProperty("mail.smtp.host", serverAddress);
        properties.setProperty("mail.smtp.port", String.valueOf(port));
        properties.setProperty("mail.smtp.auth", "true");
        // STARTTLS starts in plain text and then upgrades. With starttls.required set, the
        // connection fails instead of continuing unencrypted when the server does not offer the
        // upgrade.
        properties.setProperty("mail.smtp.starttls.enable", "true");
        properties.setProperty("mail.smtp.starttls.required", "true");
        properties.setProperty("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");

        String userName = email.getString("mail_address");
        String passwd = StringUtils.isNotBlank(email.getString("send_auth_code")) ? email.getString("send_auth_code")
            : email.getString("auth_code");

        properties.setProperty("mail.user", userName);
        properties.setProperty("mail.password", passwd);
        setSendMailTimeOut(properties);
        // Applied after the STARTTLS flags, so a per-host entry can still change or remove them.
        addExtProperties(properties, serverAddress);

        Authenticator authenticator = new Authenticator() {
            /**
             * 继承自抽象类 Authenticator
             */
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, passwd);
            }
        };
        return Session.getInstance(properties, authenticator);
    }

    private static void setSendMailTimeOut(Properties properties) {
        // JavaMail reads these values in milliseconds, so connecting, reading and writing each
        // wait at most 40 seconds.
        properties.setProperty("mail.smtp.connectiontimeout", "40000");
        properties.setProperty("mail.smtp.timeout", "40000");
        properties.setProperty("mail.smtp.writetimeout", "40000");
    }

    /**
     * Extra JavaMail properties keyed by SMTP host; the value is a JSON object. An empty-string
     * value removes that property, a null value is ignored, and anything else is set via toString.
     * For example, {"mail.smtp.port":"25","mail.smtp.ssl.protocols":""} sets port 25 and drops
     * ssl.protocols.
     */
    public static void addExtProperties(Properties properties, String serverAddress) {
        Map<String, String> requestHeader = ImcConfigUtil.getValue("rim_supplier_mail_extparam");
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(requestHeader)) {
            // The lookup uses the exact smtp_address string, so a configuration entry must spell
            // the host the same way as the mailbox setup.
            String config = requestHeader.get(serverAddress);
            if (!StringUtils.isEmpty(config)) {
                JSONObject json = JSONObject.parseObject(config);
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    if ("".equals(entry.getValue())) {
                        properties.remove(entry.getKey());
                        continue;
                    }
                    if (entry.getValue() != null) {
                        properties.setProperty(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }
    }

    /**
     * The second argument becomes reply_flag: 1 for no configuration or no file rows, 2 for a
     * failed connection probe, 3 for sent and 4 for a failed send. None of these is "0", so every
     * updated task falls out of sendEmail's query. All rows get the current time and are saved in
     * one update call.
     */
    private void updateReplyFlag(DynamicObject[] load, String noReply, String msg) {
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("reply_flag", noReply);
            dynamicObject.set("update_time", new Date());
            dynamicObject.set("description", msg);
        }
        SaveServiceHelper.update(load);
    }
}
