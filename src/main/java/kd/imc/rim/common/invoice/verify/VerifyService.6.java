package kd.imc.rim.common.invoice.verify;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.service.InvoiceCollectEditService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class VerifyService {
    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * Turns any value into text safe to place inside HTML element content or a quoted attribute. A
     * null value becomes the four letters "null". Each character is looked at once, so an existing
     * "&amp;" is escaped again to "&amp;amp;" rather than kept. For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fills in the name, message and HTML message of a verification result
     * according to its config type.
     */
    private static void setMsg(VerifyResultDto dto, Object invoiceValue, Object compareValue,
            Map<String, Object> dyResult) {
        // This is loaded on every call, even though only the comparison branches add it to the
        // HTML.
        String inconsistent = ResManager.loadKDString("不一致", "VerifyService_5", "imc-rim-common");
        if ("check_status".equals(dto.getConfigType())) {
            dto.setKey("checkStatus");
            dto.setMsg(ResManager.loadKDString("查验不通过", "VerifyService_6", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("查验不通过", "VerifyService_6", "imc-rim-common"));
            Object checkResult = dyResult.get("check_result");
            // The name stays generic. Only the message is replaced, and only when the lookup gives
            // non-empty text; otherwise the generic text stays as the message too.
            if (null != checkResult) {
                String result = getCheckResult(checkResult.toString());
                if (StringUtils.isNotEmpty(result)) {
                    dto.setMsg(result);
                }
            }
        } else if ("repeat_expense".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("重复报销", "VerifyService_7", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("被其他单据在用或已用", "VerifyService_8", "imc-rim-common"));
            dto.setKey("repeat");
        } else if ("original_state".equals(dto.getConfigType())) {
            String signType = RimConfigUtils.getConfig("rim_recog_check", "sign_type");
            // Only the exact config value "1" picks the non-native-format text. Any other value,
            // including a missing one, picks the no-valid-signature text.
            if ("1".equals(signType)) {
                dto.setMsg(ResManager.loadKDString("所上传发票非源文件，文件非原生格式，请联系开票方确认",
                        "VerifyService_79", "imc-rim-common"));
            } else {
                dto.setMsg(ResManager.loadKDString("所上传发票非源文件，文件中无有效电子签章，请联系开票方确认",
                        "VerifyService_80", "imc-rim-common"));
            }
            dto.setKey("withoutFile");
        } else if ("invalid_invoice".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票已作废", "VerifyService_10", "imc-rim-common"));
            dto.setKey("invalidInvoice");
        } else if ("red_invoice".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票已红冲", "VerifyService_11", "imc-rim-common"));
            dto.setKey("redInvoice");
        } else if ("modify_invoice".equals(dto.getConfigType())) {
            String serialNo = (String) dyResult.get("serial_no");
            LOGGER.info("VerifyService serialNo:" + serialNo);
            StringBuilder webMessage = new StringBuilder();
            StringBuilder message = new StringBuilder();
            // Every history row with the same serial number is listed, in the order the query
            // returns them.
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            DynamicObjectCollection changeList = QueryServiceHelper.query("rim_verify_modify_his",
                    "modify_key,modify_name, before_value", new QFilter[] {filter});
            // With no history rows, only this header is written and the loop below adds nothing.
            // The plain message then has no trailing newline, while the non-empty case ends its
            // header with one.
            if (CollectionUtils.isEmpty(changeList)) {
                // The header is indented 23px, and each item is indented 20px plus 3px on its
                // paragraph. Both therefore line up at 23px.
                webMessage.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">");
                webMessage.append(ResManager.loadKDString("存在手工修改记录。", "VerifyService_12", "imc-rim-common"));
                webMessage.append("</div>");
                message.append(ResManager.loadKDString("存在手工修改记录。", "VerifyService_12", "imc-rim-common"));
            } else {
                String msg = ResManager.loadKDString("存在手工修改记录,原识别信息为：", "VerifyService_13", "imc-rim-common");
                webMessage.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">");
                webMessage.append(msg);
                webMessage.append("</div>");
                message.append(msg).append("\n");
            }
            // idx goes up only for rows that are actually written. Skipped rows leave no gap in
            // the numbering.
            int idx = 1;
            String entityNumber =
                    InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(dyResult.get("invoice_type")).longValue());
            Map<String, String> fieldMap = InvoiceCollectEditService.getFieldMap(entityNumber);
            for (DynamicObject changeItem : changeList) {
                String modifyFieldname =
                        InvoiceCollectEditService.getModifyName(changeItem.getString("modify_key"), fieldMap);
                // The mapped display name is preferred, and the stored modify_name is the
                // fallback. A row with neither is left out of both messages.
                if (StringUtils.isEmpty(modifyFieldname)) {
                    modifyFieldname = changeItem.getString("modify_name");
                }
                if (StringUtils.isEmpty(modifyFieldname)) {
                    continue;
                }
                webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
                webMessage.append("<p style=\"margin-left: 3px;\"><span>").append(idx).append(". ")
                        .append(escapeHtml(modifyFieldname));
                webMessage.append(": ").append(escapeHtml(changeItem.get("before_value"))).append("</span></p>");
                webMessage.append("</div>");

                // The plain-text line uses the stored modify_name and the raw before_value, not
                // the mapped name used in the HTML line. It is not escaped, because it is not
                // HTML.
                message.append(idx).append(". ").append(changeItem.getString("modify_name")).append(": ")
                        .append(changeItem.get("before_value")).append('\n');
                idx++;
            }
            dto.setHtmlMsg(webMessage.toString());
            dto.setMsg(message.toString());
            dto.setKey("change");
        } else if ("buyer_name".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票购方抬头与企业名称不一致", "VerifyService_14", "imc-rim-common"));
            // The message takes the buyer name from dyResult rather than from invoiceValue. The
            // HTML below does the same. A null value is printed as "null" by String.format.
            dto.setMsg(String.format(ResManager.loadKDString("发票购方抬头“%1$s”与企业名称“%2$s”不一致。", "VerifyService_15",
                    "imc-rim-common"), dyResult.get("buyer_name"), join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerName = ResManager.loadKDString("发票购方抬头:", "VerifyService_16", "imc-rim-common");
            String taxNo = ResManager.loadKDString("企业名称:", "VerifyService_17", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerName).append(" <span>").append(escapeHtml(dyResult.get("buyer_name"))).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            // The joined string is escaped as a whole, so the "|" separators pass through
            // unchanged.
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票购方税号与企业税号不一致", "VerifyService_18", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票购方税号“%1$s”与企业税号“%2$s”不一致。", "VerifyService_19",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerTaxNo = ResManager.loadKDString("发票购方税号:", "VerifyService_20", "imc-rim-common");
            String taxNo = ResManager.loadKDString("企业税号:", "VerifyService_21", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerTaxNo);
            webMessage.append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo);
            webMessage.append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerTaxNo");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_name_and_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票购方抬头税号与企业名称税号不一致", "VerifyService_22", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票购方抬头税号“%1$s”与企业名称税号“%2$s”不一致。", "VerifyService_23",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerNameTaxNo = ResManager.loadKDString("发票购方抬头税号:", "VerifyService_24", "imc-rim-common");
            String taxNo = ResManager.loadKDString("企业名称税号:", "VerifyService_25", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerNameTaxNo);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            // This uses the same key as the buyer_name check. Anything that looks up results by
            // key cannot tell the two apart.
            dto.setKey("verifyBuyerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("saler_name".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票销方抬头与供应商名称不一致", "VerifyService_61", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票销方抬头“%1$s”与供应商名称“%2$s”不一致。", "VerifyService_62",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerName = ResManager.loadKDString("发票销方抬头:", "VerifyService_63", "imc-rim-common");
            String taxNo = ResManager.loadKDString("供应商名称:", "VerifyService_64", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerName).append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifySalerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("saler_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票销方税号与供应商税号不一致", "VerifyService_65", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票销方税号“%1$s”与供应商税号“%2$s”不一致。", "VerifyService_66",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerTaxNo = ResManager.loadKDString("发票销方税号:", "VerifyService_67", "imc-rim-common");
            String taxNo = ResManager.loadKDString("供应商税号:", "VerifyService_68", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerTaxNo);
            webMessage.append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo);
            webMessage.append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifySalerTaxNo");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("saler_name_and_tax_no".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票销方名称税号与供应商名称税号不一致", "VerifyService_69", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票销方名称税号“%1$s”与供应商名称税号“%2$s”不一致。", "VerifyService_70",
                    "imc-rim-common"), invoiceValue, join(compareValue, "|")));

            StringBuilder webMessage = new StringBuilder();
            String buyerNameTaxNo = ResManager.loadKDString("发票销方名称税号:", "VerifyService_71", "imc-rim-common");
            String taxNo = ResManager.loadKDString("供应商名称税号:", "VerifyService_72", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerNameTaxNo);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(taxNo).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5))).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            // This shares the verifySalerName key with saler_name and black_list.
            dto.setKey("verifySalerName");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_address_phone".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票地址电话与企业地址电话不一致", "VerifyService_26", "imc-rim-common"));
            // Address and phone are compared as a single value, so compareValue is formatted
            // directly and not joined.
            dto.setMsg(String.format(
                    ResManager.loadKDString("发票的地址电话“%1$s”与当前企业的地址电话“%2$s”  不一致。", "VerifyService_27",
                            "imc-rim-common"),
                    invoiceValue, compareValue));

            StringBuilder webMessage = new StringBuilder();
            String buyerAddressPhone = ResManager.loadKDString("发票地址电话:", "VerifyService_28", "imc-rim-common");
            String taxAddressPhone = ResManager.loadKDString("企业地址电话:", "VerifyService_29", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerAddressPhone);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            // This branch and buyer_account escape compareValue as one string, without
            // joinLimitSize.
            webMessage.append(taxAddressPhone).append("<span>").append(escapeHtml(compareValue)).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerAddressPhone");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("buyer_account".equals(dto.getConfigType())) {
            dto.setName(ResManager.loadKDString("发票开户行账号与企业开户行账号不一致", "VerifyService_30", "imc-rim-common"));
            dto.setMsg(String.format(ResManager.loadKDString("发票开户行账号“%1$s”与企业开户行账号“%2$s”不一致。", "VerifyService_31",
                    "imc-rim-common"), invoiceValue, compareValue));

            StringBuilder webMessage = new StringBuilder();
            String buyerAccount = ResManager.loadKDString("发票开户行账号:", "VerifyService_32", "imc-rim-common");
            String bankAccount = ResManager.loadKDString("企业开户行账号:", "VerifyService_33", "imc-rim-common");
            webMessage.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(buyerAccount);
            webMessage.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
            webMessage.append("<p style=\"margin-left: 3px;\">");
            webMessage.append(bankAccount).append("<span>").append(escapeHtml(compareValue)).append("</span>");
            webMessage.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
            webMessage.append(inconsistent);
            webMessage.append("</span></p>");
            webMessage.append("</div>");
            dto.setKey("verifyBuyerAccount");
            dto.setHtmlMsg(webMessage.toString());
        } else if ("black_list".equals(dto.getConfigType())) {
            dto.setMsg(String.format(ResManager.loadKDString("销方名称或销方税号“%1$s”在企业黑名单中。", "VerifyService_77",
                    "imc-rim-common"), invoiceValue));
            dto.setName(ResManager.loadKDString("销方名称或销方税号在黑名单中", "VerifyService_78", "imc-rim-common"));
            // This reuses the saler-name key, so a blacklist hit is grouped with saler-name
            // mismatches.
            dto.setKey("verifySalerName");
        } else if ("tax_blacklist".equals(dto.getConfigType())) {
            // The value itself is used as the message, with no template. A null value gives the
            // text "null", which the final step then also copies into the name if no name was set.
            dto.setMsg(invoiceValue + "");
            dto.setName(ResManager.loadKDString("销方名称在税局涉税黑名单中", "VerifyService_36", "imc-rim-common"));
            dto.setKey("verifyCompanyBlacklist");
        } else if ("sensitive_word".equals(dto.getConfigType())) {
            // compareValue is printed inside the brackets through its string form, as one item.
            dto.setMsg(String.format(ResManager.loadKDString("包含敏感词[%1$s]", "VerifyService_37", "imc-rim-common"),
                    compareValue));
            dto.setName(ResManager.loadKDString("含敏感词发票", "VerifyService_38", "imc-rim-common"));
            dto.setKey("verifyKey");
        } else if ("person_invoice".equals(dto.getConfigType())) {
            // This branch sets no name, so the closing step copies the message into the name. The
            // same holds for the branches up to continuous_no.
            dto.setMsg(ResManager.loadKDString("个人抬头的发票", "VerifyService_39", "imc-rim-common"));
            dto.setKey("personInvoice");
        } else if ("deadline_date".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("超过企业设置的报销期限", "VerifyService_40", "imc-rim-common"));
            dto.setKey("filterSalerName");
        } else if ("expense_next_year".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("跨年报销", "VerifyService_41", "imc-rim-common"));
            dto.setKey("expenseTwoYear");
        } else if ("next_year_month".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("超过企业设置的报销跨年期限。", "VerifyService_42", "imc-rim-common"));
            dto.setKey("twoYearMon");
        } else if ("company_seal".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("无印章发票", "VerifyService_43", "imc-rim-common"));
            dto.setKey("withoutSeal");
        } else if ("continuous_no".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票串号，发票打印号码与票面发票号码不一致。", "VerifyService_44", "imc-rim-common"));
            dto.setKey("errorNumber");
        } else if ("sequence_no".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("发票连号", "VerifyService_45", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("发票连号", "VerifyService_45", "imc-rim-common"));
            dto.setKey("sequenceNum");
        } else if ("e_voucher_original".equals(dto.getConfigType())) {
            dto.setMsg(ResManager.loadKDString("电子会计凭证验签（验真）失败，请检查所传发票是否为源文件", "VerifyService_46", "imc-rim-common"));
            dto.setName(ResManager.loadKDString("电子会计凭证验签（验真）失败，请检查所传发票是否为源文件", "VerifyService_46", "imc-rim-common"));
            dto.setKey("vouchOriginal");
        } else {
            // A cleared message keeps the closing step from filling in a name, so an unknown type
            // is left without one unless the caller set it.
            dto.setMsg(null);
        }
        // This runs after every branch, so whatever name a branch sets explicitly always wins over
        // the message.
        if (dto.getName() == null && dto.getMsg() != null) {
            dto.setName(dto.getMsg());
        }
    }
}
