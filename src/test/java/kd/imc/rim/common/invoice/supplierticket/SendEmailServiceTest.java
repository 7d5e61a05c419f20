/*
 * Drives SendEmailService.sendEmail against a GreenMail server started for each test, with plain
 * SMTP and SMTPS on free ports and three users whose passwords are the send codes. setUp also
 * saves an export template for rim_mail_file, whose exported columns and seq values decide the
 * columns and their order in the sheet attached to a reply. Each test saves mailboxes, tasks and
 * files, calls sendEmail once, then checks each task's reply_flag and description and the messages
 * the server received. GreenMail returns jakarta.mail messages, so received() reparses them as
 * javax.mail ones.
 */
package kd.imc.rim.common.invoice.supplierticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;

/**
 * The automatic reply to suppliers, sent over SMTP to a GreenMail server on localhost (plain SMTP,
 * and SMTPS whose self-signed certificate is refused). The received messages are read back with
 * javax.mail, the module's own mail library.
 */
class SendEmailServiceTest {

    /**
     * Created and started per test and stopped in tearDown, so ports and received mail never carry
     * over.
     */
    private GreenMail mailServer;

    @BeforeEach
    void setUp() {
        // Clears rows saved by an earlier test, which sendEmail would otherwise also answer.
        StubDb.reset();
        // dynamicPort picks free ports; the tests read them back through getSmtp() and getSmtps().
        mailServer = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort()});
        mailServer.start();
        mailServer.setUser("a@buyer.test", "a@buyer.test", "code-a");
        mailServer.setUser("b@buyer.test", "b@buyer.test", "code-b");
        mailServer.setUser("c@buyer.test", "c@buyer.test", "code-c");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_importtemplate");
        template.set("bizobject", "rim_mail_file");
        template.set("enable", "1");
        template.set("templatetype", "EXPT");
        DynamicObjectCollection columns = template.getDynamicObjectCollection("treeentryentity");
        // The seq values put file_name first, invoice_no second and handle_status last;
        // description is not exported, giving the three-column header checked in the sheet.
        column(columns, "invoice_no", true, 2);
        column(columns, "file_name", true, 1);
        column(columns, "description", false, 3);
        column(columns, "handle_status", true, 4);
        SaveServiceHelper.save(new DynamicObject[] {template});
    }

    @AfterEach
    void tearDown() {
        mailServer.stop();
    }

    @Test
    void replyWithTheFileDetailSheet() throws Exception {
        // Plain SMTP, automatic reply on and the detail sheet asked for.
        mailbox("a@buyer.test", "code-a", mailServer.getSmtp().getPort(), false, true, true);
        task("T1", "a@buyer.test", "supplier@seller.test");
        file("T1", "m1.pdf", "33330001", "1");
        // No invoice number and status "0": this file counts as the one failure.
        file("T1", "photo.jpg", null, "0");

        new SendEmailService().sendEmail();

        // A sent reply sets reply_flag to "3" with this description.
        assertTask("T1", "3", "已自动回复");
        List<MimeMessage> received = received();
        assertEquals(1, received.size());
        MimeMessage message = received.get(0);
        // The [&count&] placeholder becomes 2, the number of file rows of T1.
        assertEquals("发票接收结果：共2张", message.getSubject());
        // The From header may carry the mail_name as a display name, so the regex strips it down
        // to the bare address.
        assertEquals("a@buyer.test", message.getFrom()[0].toString().replaceAll(".*<|>.*", ""));
        assertEquals("supplier@seller.test", message.getAllRecipients()[0].toString());
        MimeMultipart parts = (MimeMultipart) message.getContent();
        assertEquals(2, parts.getCount());
        // The success placeholder in mail_body_tag is written HTML-escaped and is still replaced:
        // 1 success and 1 failure.
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("成功1张，失败1张"));
        Part sheet = parts.getBodyPart(1);
        // The attachment name is MIME-encoded, and decodeText recovers the original file name.
        assertEquals("邮件文件详情.xlsx", MimeUtility.decodeText(sheet.getFileName()));
        try (XSSFWorkbook workbook = new XSSFWorkbook(sheet.getInputStream())) {
            assertEquals("文件名称|发票号码|处理状态", row(workbook.getSheetAt(0).getRow(0)));
            // Status "1" is written as 处理成功 and "0" as 识别失败, and a null invoice number leaves an
            // empty cell.
            assertEquals("m1.pdf|33330001|处理成功", row(workbook.getSheetAt(0).getRow(1)));
            assertEquals("photo.jpg||识别失败", row(workbook.getSheetAt(0).getRow(2)));
        }
    }

    @Test
    void settingsAndServerDecideEachReply() throws Exception {
        // No sheet asked for.
        mailbox("a@buyer.test", "code-a", mailServer.getSmtp().getPort(), false, true, false);
        // The server refuses the login.
        mailbox("b@buyer.test", "wrong", mailServer.getSmtp().getPort(), false, true, true);
        // Automatic reply off: the reply is still sent, and send_file alone asks for the sheet.
        mailbox("c@buyer.test", "code-c", mailServer.getSmtp().getPort(), false, false, true);
        task("T1", "a@buyer.test", "s1@seller.test");
        file("T1", "m1.pdf", "33330001", "1");
        task("T2", "b@buyer.test", "s2@seller.test");
        file("T2", "m2.pdf", "33330002", "1");
        task("T3", "c@buyer.test", "s3@seller.test");
        file("T3", "m3.pdf", "33330003", "1");
        // T4 has no file rows.
        task("T4", "a@buyer.test", "s4@seller.test");
        // SMTPS: the server's self-signed certificate is not trusted.
        mailbox("d@buyer.test", "code-d", mailServer.getSmtps().getPort(), true, true, true);
        task("T5", "d@buyer.test", "s5@seller.test");
        file("T5", "m5.pdf", "33330005", "1");

        new SendEmailService().sendEmail();

        assertTask("T1", "3", "已自动回复");
        assertTask("T2", "2", "用户验证失败");
        assertTask("T3", "3", "已自动回复");
        // A task without file rows is set to reply_flag "1" and sends nothing.
        assertTask("T4", "1", "不存在邮件文件信息，不需要回复邮件");
        assertTask("T5", "2", "无法连接到服务器");
        List<MimeMessage> received = received();
        // Only the replies for T1 and T3 arrive; the checks below rely on T1's arriving first.
        assertEquals(2, received.size());
        assertEquals("s1@seller.test", received.get(0).getAllRecipients()[0].toString());
        MimeMultipart parts = (MimeMultipart) received.get(0).getContent();
        // One part only: mailbox a has send_file off, so no sheet is attached.
        assertEquals(1, parts.getCount());
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("成功1张"));
        assertEquals("s3@seller.test", received.get(1).getAllRecipients()[0].toString());
        parts = (MimeMultipart) received.get(1).getContent();
        assertEquals(2, parts.getCount());
        assertEquals("邮件文件详情.xlsx", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
    }

    /**
     * Each message is written out as raw bytes and parsed again into javax.mail with an empty
     * session, so the checks use the module's own mail classes.
     */
    private List<MimeMessage> received() throws Exception {
        List<MimeMessage> messages = new ArrayList<>();
        for (jakarta.mail.internet.MimeMessage message : mailServer.getReceivedMessages()) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            message.writeTo(raw);
            messages.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray())));
        }
        return messages;
    }

    private static void mailbox(String address, String sendCode, int port, boolean ssl, boolean autoReply,
            boolean sendFile) {
        DynamicObject mailbox = BusinessDataServiceHelper.newDynamicObject("rim_supplier_mail");
        mailbox.set("mail_name", "采购部");
        mailbox.set("mail_address", address);
        mailbox.set("enable", "1");
        mailbox.set("auth_code", "imap-code");
        mailbox.set("send_auth_code", sendCode);
        mailbox.set("smtp_address", "127.0.0.1");
        mailbox.set("send_port", port);
        mailbox.set("send_encrypt", ssl);
        mailbox.set("auto_reply", autoReply);
        mailbox.set("send_file", sendFile);
        // The subject and body templates hold the placeholders that sendEmail fills with counts.
        mailbox.set("mail_title", "发票接收结果：共[&count&]张");
        mailbox.set("mail_body_tag", "<p>成功[&amp;success_count&amp;]张，失败[&failed_count&]张</p>");
        SaveServiceHelper.save(new DynamicObject[] {mailbox});
    }

    private static void task(String taskId, String mailAddress, String sendAddress) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("rim_mail_task");
        task.set("task_id", taskId);
        task.set("mail_address", mailAddress);
        task.set("send_address", sendAddress);
        task.set("handle_status", "1");
        // total_num is 1 for every task, while T1's subject reads a count of 2, taken from its
        // file rows.
        task.set("total_num", 1);
        task.set("reply_flag", "0");
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    private static void file(String taskId, String fileName, String invoiceNo, String handleStatus) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("rim_mail_file");
        file.set("task_id", taskId);
        file.set("file_name", fileName);
        file.set("invoice_no", invoiceNo);
        file.set("handle_status", handleStatus);
        // Every file has a description, but the column is not exported, so it never appears in the
        // sheet.
        file.set("description", "说明");
        SaveServiceHelper.save(new DynamicObject[] {file});
    }

    /**
     * isimport carries the export flag that decides whether the column appears in the sheet.
     */
    private static void column(DynamicObjectCollection columns, String field, boolean export, int seq) {
        DynamicObject column = columns.addNew();
        column.set("entitynumber", field);
        column.set("isfield", true);
        column.set("isimport", export);
        column.set("seq", seq);
    }

    private static void assertTask(String taskId, String replyFlag, String description) {
        DynamicObject task = QueryServiceHelper.queryOne("rim_mail_task", "reply_flag,description,update_time",
                new QFilter[] {new QFilter("task_id", "=", taskId)});
        assertEquals(replyFlag, task.getString("reply_flag"), taskId);
        assertEquals(description, task.getString("description"), taskId);
    }

    private static String row(Row row) {
        StringBuilder text = new StringBuilder();
        // getLastCellNum is one past the last cell index, so the loop covers every cell; an empty
        // cell reads "" and shows as two adjacent bars.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            text.append(i == 0 ? "" : "|").append(row.getCell(i).getStringCellValue());
        }
        return text.toString();
    }
}
