package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Turns a verification config into a list of VerifyItem rules for one invoice. Each config key
 * yields at most one item from the main loop, and some keys add their own extra items straight to
 * the result.
 */
public class VerifyService {

    private static Log LOGGER = LogFactory.getLog(VerifyService.class);

    /**
     * config maps each verify key to its level or settings, param carries caller and org values,
     * and invoiceMap carries the invoice fields. An item built in the loop is returned only when
     * its level passes needVerify and it has a filter or a message.
     */
    public static List<VerifyItem> getVerifyItem(JSONObject config, Map<String, Object> param, Map<String, Object> invoiceMap) {

        List<VerifyItem> list = new ArrayList<>(16);

        Set<String> keySet = config.keySet();
        Iterator<String> it = keySet.iterator();

        Long invoiceType = (Long) invoiceMap.get("invoice_type");
        String serialNo = (String) invoiceMap.get("serial_no");
        String invoiceCode = (String) invoiceMap.get("invoice_code");
        Date currentDate = new Date();
        boolean isMulNameAndTax = false;
        boolean isMulSalerNameAndTax = false;
        Map<String, Date> usedNameMap = null;
        // Missing settings become "", so the split below yields only an empty token, which the
        // filters drop, leaving an empty list.
        String name_invoice_type = config.getString("name_invoice_type") == null ? "": config.getString("name_invoice_type");
        String taxno_invoice_type = config.getString("taxno_invoice_type") == null ? "": config.getString("taxno_invoice_type");
        String person_invoice_type = config.getString("person_invoice_type") == null ? "":config.getString("person_invoice_type");
        String salerNameInvoicetypeStr = config.getString("saler_name_invoice_type") == null ? "":config.getString("saler_name_invoice_type");
        String salerTaxNoInvoicetypeStr = config.getString("saler_taxno_invoice_type") == null ? "":config.getString("saler_taxno_invoice_type");
        String ignore_special_char = config.getString("ignore_special_char") == null ? "":config.getString("ignore_special_char");

        // Empty tokens are dropped, so "a,,b" gives [a, b] and a blank setting gives an empty
        // list.
        List<String> nameInvoiceType = Arrays.stream(name_invoice_type.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        List<String> ignoreSpecialChar = Arrays.stream(ignore_special_char.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        List<String> taxnoInvoiceType = Arrays.stream(taxno_invoice_type.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        List<String> personInvoiceType = Arrays.stream(person_invoice_type.split(",")).filter(f -> !"".equals(f))
            .collect(Collectors.toList());
        // With no person invoice types configured, the default list from InputInvoiceTypeEnum is
        // used instead.
        if (CollectionUtils.isEmpty(personInvoiceType)) {
            personInvoiceType =  InputInvoiceTypeEnum.getNeedCheckAws4Person();
        }

        List<String> salerNameInvoicetype = parseInvoiceTypes(salerNameInvoicetypeStr);
        List<String> salerTaxNoInvoicetype = parseInvoiceTypes(salerTaxNoInvoicetypeStr);

        boolean defaultFlag = InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);
        // When neither the buyer name list nor the buyer tax number list is configured, buyer
        // checks follow defaultFlag. Otherwise they run only if this invoice's aws type is in
        // either list.
        boolean typeFlag = false;
        if(nameInvoiceType.size() == 0 && taxnoInvoiceType.size() == 0) {
            typeFlag = defaultFlag;
        }else {
            typeFlag = nameInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))
                    || taxnoInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType));
        }

        // A continue inside this loop also skips the final add at the end, so that key then
        // contributes nothing from the shared item.
        while (it.hasNext()) {
            String verifyType = it.next();
            String configValue = config.getString(verifyType);
            VerifyItem item = new VerifyItem(verifyType, configValue);
            if("buyer_name".equals(verifyType) || "buyer_tax_no".equals(verifyType)) {

                // Buyer checks run only when personFlag is present and false. A null personFlag
                // skips them.
                Boolean personFlag = (Boolean) invoiceMap.get("personFlag");
                if(personFlag != null && !personFlag && typeFlag) {
                    // isMulNameAndTax stays true for the rest of the loop. Once the combined check
                    // is built for one of buyer_name or buyer_tax_no, the other key skips this
                    // block and gets no buyer filter.
                    if(!isMulNameAndTax) {
                        List<Object> buyerName = changeToList(param.get("buyer_name"),ignoreSpecialChar);
                        List<Object> buyerTaxNo = changeToList(param.get("buyer_tax_no"));
                        // Used names are queried once per call and reused for the second buyer
                        // key.
                        if(usedNameMap == null) {
                            usedNameMap = queryUsedName(buyerTaxNo,buyerName,ignoreSpecialChar);
                        }
                        // More than one name or tax number, or any used name found, switches to a
                        // single combined name-and-tax-number check.
                        if(buyerName.size()>1 || buyerTaxNo.size()>1) {
                            isMulNameAndTax = true;
                        }
                        if(!usedNameMap.isEmpty()) {
                            isMulNameAndTax = true;
                        }
                        if(isMulNameAndTax) {
                            // Financial invoices with a non-tax general payment code or a
                            // desensitized buyer tax number produce no item for this key.
                            if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                                    && (VerifyUtil.isNonTaxGeneralPayment(invoiceCode) || VerifyUtil.isDesensitized(trimCompanyName(param.get("buyer_tax_no")) + "")) ){
                                continue;
                            }
                            // The allowed values are the current name/tax number pairs plus every
                            // used-name key from usedNameMap.
                            List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("buyer_name"),ignoreSpecialChar), trimCompanyName(param.get("buyer_tax_no")));
                            for (Map.Entry<String, Date> entry : usedNameMap.entrySet()) {
                                buyerNameAndTaxNoList.add(entry.getKey());
                            }
                            item.setConfigType("buyer_name_and_tax_no");
                            String configBuyerTaxNoLevel = config.getString("buyer_tax_no");
                            String configBuyerNameLevel = config.getString("buyer_name");
                            // The first level from 0 to 3 matched by either buyer setting wins, so
                            // the lower value is used. For example, buyer_tax_no "2" and
                            // buyer_name "1" give "1". If neither matches, the item keeps the
                            // level it was built with.
                            List<String> levelList = Lists.newArrayList("0", "1", "2", "3");
                            for (String level : levelList) {
                                if (StringUtils.equals(configBuyerTaxNoLevel, level) || StringUtils.equals(configBuyerNameLevel, level)) {
                                    item.setConfig(level);
                                    break;
                                }
                            }
                            VerifyQFilter filter = new VerifyQFilter("buyer_name_and_tax_no", CompareTypeEnum.NOTIN.getId(), buyerNameAndTaxNoList);
                            filter.setFilterName("buyer_name_and_tax_no");
                            item.addFilter(filter);
                            item.setExtParam(usedNameMap);
                        }else {
                            if("buyer_name".equals(verifyType)) {
                                // && binds tighter than ||. The check runs either when no name
                                // types are configured and defaultFlag holds, or when this
                                // invoice's aws type is listed.
                                if(nameInvoiceType.size() == 0 && defaultFlag
                                        || nameInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                                    VerifyQFilter filter = new VerifyQFilter("buyer_name", CompareTypeEnum.NOTIN.getId(),
                                        trimCompanyName(param.get("buyer_name"),ignoreSpecialChar));
                                    filter.setFilterName("buyer_name");
                                    item.addFilter(filter);
                                }
                            }else if("buyer_tax_no".equals(verifyType)) {
                                if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                                        && (VerifyUtil.isNonTaxGeneralPayment(invoiceCode) || VerifyUtil.isDesensitized(trimCompanyName(param.get("buyer_tax_no")) + ""))){
                                    continue;
                                }
                                if(taxnoInvoiceType.size() == 0 && defaultFlag
                                        || taxnoInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                                    VerifyQFilter filter = new VerifyQFilter("buyer_tax_no", CompareTypeEnum.NOTIN.getId(),
                                        trimCompanyName(param.get("buyer_tax_no")));
                                    filter.setFilterName("buyer_tax_no");
                                    item.addFilter(filter);
                                }
                            }
                        }
                    }
                }
            }
            // modify_invoice gets its filter here only for air electronic invoices. Types that
            // fail needCheck get it in the else branch below.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                if ("check_status".equals(verifyType)) {
                    item.addFilter(new VerifyQFilter("check_status", CompareTypeEnum.NOTIN.getId(),
                            CheckContant.getSuccessStatus()));
                } else if ("invalid_invoice".equals(verifyType)) {
                    item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.EQUAL.getId(), "2"));
                } else if ("red_invoice".equals(verifyType)) {
                    item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.IN.getId(),
                            new String[]{"3", "8", "7","6"}));
                } else if ("black_list".equals(verifyType)) {
                    VerifyQFilter blackListName = new VerifyQFilter("saler_name", CompareTypeEnum.IN.getId(), config.get("black_list_value"));
                    blackListName.setFilterName("saler_name");
                    item.addFilter(blackListName);
                    item.addFilter(
                            new VerifyQFilter("saler_tax_no", CompareTypeEnum.IN.getId(), config.get("black_list_taxno")));
                } else if ("tax_blacklist".equals(verifyType)) {
                    String taxBlackList = (String) invoiceMap.get("tax_blacklist");
                    if (StringUtils.isNotBlank(taxBlackList)) {
                        // The filter is added only when the invoice carries a non-blank
                        // tax_blacklist value.
                        item.addFilter(new VerifyQFilter("tax_blacklist", CompareTypeEnum.ISNOTNULL.getId(), "1"));
                    }
                } else if ("original_state".equals(verifyType)) {
                    String invoiceNo = (String) invoiceMap.get("invoice_no");
                    boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
                    boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo);
                    // Types that need the original file are checked unless they are either kind of
                    // blockchain invoice. Other electronic aws types produce no item for this key.
                    if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)) {
                        if (!isBlockChainType && !isYunnanChainType) {
                            item.addFilter(new VerifyQFilter("original_state", CompareTypeEnum.NOTEQUAL.getId(), "1"));
                        }
                    } else if (InputInvoiceTypeEnum.isEleByAwsType(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                        continue;
                    }
                } else if ("sensitive_word".equals(verifyType)) {
                    item.addFilter(new VerifyQFilter("items.goods_name", "word_like", config.get("sensitive_word_value")));
                }else if("modify_invoice".equals(verifyType) && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    item.addFilter(new VerifyQFilter("is_revise", CompareTypeEnum.EQUAL.getId(), "1"));
                }
            } else if("modify_invoice".equals(verifyType)){
                item.addFilter(new VerifyQFilter("is_revise", CompareTypeEnum.EQUAL.getId(), "1"));
            }

            // Seller checks never apply to used-car, air electronic or train electronic invoices.
            // isMulSalerNameAndTax stays true once set, so the combined seller filter is built
            // only once.
            if (("saler_name".equals(verifyType) || "saler_tax_no".equals(verifyType)) && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                    && !isMulSalerNameAndTax) {
                List<Object> salerName = changeToList(param.get("saler_name"));
                List<Object> salerTaxNo = changeToList(param.get("saler_tax_no"));
                if(salerName.size()>1 || salerTaxNo.size()>1) {
                    isMulSalerNameAndTax = true;
                }
                if(isMulSalerNameAndTax) {
                    List<String> salerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("saler_name")), trimCompanyName(param.get("saler_tax_no")));
                    item.setConfigType("saler_name_and_tax_no");
                    String configSalerTaxNoLevel = config.getString("saler_tax_no");
                    String configSalerNameLevel = config.getString("saler_name");
                    List<String> levelList = Lists.newArrayList("0", "1", "2", "3");
                    for (String level : levelList) {
                        if (StringUtils.equals(configSalerTaxNoLevel, level) || StringUtils.equals(configSalerNameLevel, level)) {
                            item.setConfig(level);
                            break;
                        }
                    }
                    VerifyQFilter filter = new VerifyQFilter("saler_name_and_tax_no", CompareTypeEnum.NOTIN.getId(), salerNameAndTaxNoList);
                    filter.setFilterName("saler_name_and_tax_no");
                    item.addFilter(filter);
                }else {
                    // Unlike the buyer checks, single seller checks have no default. They run only
                    // when this invoice's aws type is in the configured list.
                    if ("saler_name".equals(verifyType) && salerNameInvoicetype.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                        VerifyQFilter filter = new VerifyQFilter("saler_name", CompareTypeEnum.NOTIN.getId(), trimCompanyName(param.get("saler_name"), ignoreSpecialChar));
                        filter.setFilterName("saler_name");
                        item.addFilter(filter);
                    } else if ("saler_tax_no".equals(verifyType) && salerTaxNoInvoicetype.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                        VerifyQFilter filter = new VerifyQFilter("saler_tax_no", CompareTypeEnum.NOTIN.getId(), trimCompanyName(param.get("saler_tax_no")));
                        filter.setFilterName("saler_tax_no");
                        item.addFilter(filter);
                    }
                }
            }
            // The org id is recomputed for every key. A non-blank string is parsed as a long, a
            // non-zero Long is used as is, and anything else falls back to the request context's
            // org.
            long orgId = 0;
            Object orgIdObj = param.get("orgId");
                        if (orgIdObj instanceof String && orgIdObj != null
                                        && !StringUtils.isBlank(orgIdObj.toString())) {
                                orgId = Long.parseLong(orgIdObj.toString());
                        } else if (orgIdObj instanceof Long && orgIdObj != null && (Long) orgIdObj != 0l) {
                                orgId = (Long) orgIdObj;
                        } else {
                                orgId = RequestContext.get().getOrgId();
                        }
            if (InputInvoiceTypeEnum.isElectAccVoucherType(invoiceType)
                    && ("e_voucher_original").equals(verifyType)) {

                                boolean isVoucherOrg = ElectAccVoucherService.checkOrg(orgId);
                if (isVoucherOrg) {
                    Object isViewInvoicePage = param.get("isViewInvoicePage");
                    JSONObject invoice = new JSONObject(invoiceMap);
                    // Any non-null isViewInvoicePage value forces the xbrl flag to true without
                    // reading the invoice.
                    boolean isXbrlFlag = isViewInvoicePage != null ? true : getXbrlFlag(invoice);
                    VerifyQFilter filter;
                    String thisTimeFileType = getThisTimeFileType(invoiceMap);
                    // The EQUAL filter is used when a voucher exists and the xbrl flag holds, or
                    // when the file type is not one to check. Otherwise the NOTEQUAL filter is
                    // used.
                    if (ElectAccVoucherService.isExistVoucher(serialNo) && isXbrlFlag
                            || !ElectAccVoucherService.isCheckVoucherFileType(invoiceType, thisTimeFileType)) {
                        filter = new VerifyQFilter("serial_no", CompareTypeEnum.EQUAL.getId(), "");
                    } else {
                        filter = new VerifyQFilter("serial_no", CompareTypeEnum.NOTEQUAL.getId(), "");
                    }
                    filter.setFilterName("e_voucher_original");
                    item.addFilter(filter);
                }
            }

            // Buyer account and address checks apply only to special paper and special electronic
            // invoices. They use the defaults for taxNo when it is given, otherwise the defaults
            // for the org.
            if(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
               || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
                String taxNo = (String) param.get("taxNo");
                if ("buyer_account".equals(verifyType)) {
                    Map<String, String> addrPhoneAccout;
                    if (StringUtils.isNotBlank(taxNo)) {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByTaxNo(taxNo);
                    } else {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByOrgId(orgId);
                    }
                    // With no default record, the invoice value is compared against "".
                    String openuserbank = "";
                    if (addrPhoneAccout != null ) {
                        openuserbank = addrPhoneAccout.get("openuserbank");
                    }
                    VerifyQFilter filter = new VerifyQFilter("buyer_account", CompareTypeEnum.NOTIN.getId(), replaceSpace(openuserbank));
                    filter.setFilterName("buyer_account");
                    item.addFilter(filter);
                } else if ("buyer_address_phone".equals(verifyType)) {

                    Map<String, String> addrPhoneAccout;
                    if (StringUtils.isNotBlank(taxNo)) {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByTaxNo(taxNo);
                    } else {
                        addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByOrgId(orgId);
                    }
                    String invoiceaddr = "";
                    if (addrPhoneAccout != null ) {
                        invoiceaddr = addrPhoneAccout.get("invoiceaddr");
                    }
                    VerifyQFilter filter = new VerifyQFilter("buyer_address_phone", CompareTypeEnum.NOTIN.getId(), replaceSpace(invoiceaddr));
                    filter.setFilterName("buyer_address_phone");
                    item.addFilter(filter);
                }
            }

            // Repeat-collection results are added to the list as separate items keyed
            // owner_repeat. The shared item for this key gets no filter or message, so it is never
            // added itself.
            if("owner_repeat".equals(verifyType)) {
                DynamicObject tempObj = QueryServiceHelper.queryOne("rim_invoice_owner_temp", "is_owner_upload, upload_num",
                        new QFilter[]{new QFilter("serial_no", "=", serialNo).and(new QFilter("fpzs_pageid", "=", param.get("indexPageId")))});
                if(tempObj != null){
                    String ownerRepeatInvoiceType = config.getString("owner_repeat_invoicetype");
                    // An empty invoice type setting turns this check off entirely.
                    if(StringUtils.isEmpty(ownerRepeatInvoiceType)){
                        continue;
                    }
                    List<String> invoiceTypes = Arrays.asList(ownerRepeatInvoiceType.split(","));
                    if(!invoiceTypes.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))){
                        continue;
                    }
                    String level = config.getString("owner_repeat");
                    boolean filterFlag = false;
                    String ownerType = config.getString("owner_type");
                    String isOwnerUpload = tempObj.getString("is_owner_upload");
                    String msg = "";
                    int uploadNum = tempObj.getInt("upload_num");
                    // Owner type "0" flags an invoice the owner uploaded more than once, meaning
                    // is_owner_upload is "0" and upload_num is above 1. Owner type "1" flags
                    // is_owner_upload "1".
                    if("0".equals(ownerType)){
                        if("0".equals(isOwnerUpload) && uploadNum > 1){
                            filterFlag = true;
                            msg = ResManager.loadKDString("本人重复采集发票", "VerifyService_82", "imc-rim-common");
                        }
                    }else if("1".equals(ownerType) && "1".equals(isOwnerUpload)){
                        filterFlag = true;
                        msg = ResManager.loadKDString("该发票被多人重复采集", "VerifyService_83", "imc-rim-common");
                        // If building the collector message fails, the failure is logged and the
                        // generic message is kept.
                        try {
                            String showCollectorUser = ImcConfigUtil.getValue("rim_config", "show_collector_user", "0");
                            if("1".equals(showCollectorUser)){
                                msg = buildCollectorUserMsg(serialNo);
                            }
                        }catch (Exception e){
                            LOGGER.info("多人采集合规性提示获取用户信息失败", e);
                        }
                    }
                    // Level "3" never produces an item.
                    if(filterFlag && !"3".equals(level)){
                        VerifyItem fileItem = new VerifyItem(verifyType, level);
                        fileItem.setName(ResManager.loadKDString("重复采集校验", "VerifyService_81",
                            "imc-rim-common"));
                        fileItem.setMsg(msg);
                        fileItem.setKey("owner_repeat");
                        list.add(fileItem);
                    }

                }
            }

            if ("person_invoice".equals(verifyType) && personInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
                item.addFilter(new VerifyQFilter("personFlag", CompareTypeEnum.EQUAL.getId(), Boolean.TRUE));
            }
            if ("company_seal".equals(verifyType) && InvoiceConvertUtils.isCompanySealInvoice(invoiceType)) {
                item.addFilter(new VerifyQFilter("company_seal", CompareTypeEnum.EQUAL.getId(), "0"));
            } else if ("repeat_expense".equals(verifyType)) {
                item.addFilter(new VerifyQFilter("availableAmount", CompareTypeEnum.EQUAL.getId(), 0L));
            } else if ("continuous_no".equals(verifyType)) {
                item.addFilter(new VerifyQFilter("continuous_no", CompareTypeEnum.EQUAL.getId(), "1"));
            } else if ("deadline_date".equals(verifyType) || "expense_next_year".equals(verifyType)
                    || "next_year_month".equals(verifyType)) {
                // All three date keys take their level from expense_deadline, not from their own
                // config value.
                String deadLine = config.getString("expense_deadline");
                boolean trainAndAirEleUseTravelDate = "1".equals(config.getString("train_air_ele_traveldate"));
                Date invoiceDate = (Date) invoiceMap.get("invoice_date");
                String invoiceDateField = "invoice_date";
                // When train_air_ele_traveldate is "1", train electronic invoices use travel_date
                // and air electronic invoices use carrier_date, if that date is present. The
                // filter then targets that field.
                if ((InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
                        && trainAndAirEleUseTravelDate) {

                    String dateField = InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                            ? "travel_date"
                            : "carrier_date";
                    Date travelDate = (Date) invoiceMap.get(dateField);
                    if (travelDate != null) {
                        invoiceDate = travelDate;
                        invoiceDateField = dateField;
                    }
                }
                Date expenseDate = (Date) param.get("expenseDate");
                // Without an expense date, the current time is used.
                if (expenseDate == null) {
                    expenseDate = new Date();
                }
                // Invoices with no date and OTHER_INVOICE are never date-checked.
                if (invoiceDate != null && VerifyConstant.needVerify(deadLine)
                        && !InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
                    item.setConfig(deadLine);
                    BigDecimal date = BigDecimalUtil.transDecimal(config.getString("deadline_date"));
                    // lastDate is the expense date minus deadline_date days. For example,
                    // deadline_date 30 moves it back 30 days.
                    Date lastDate = DateUtils.addDay(expenseDate, 0 - date.intValue());
                    // The deadline filter is added only when the current time is after lastDate.
                    if ("deadline_date".equals(verifyType) && currentDate.compareTo(lastDate) > 0) {

                        item.addFilter(new VerifyQFilter(invoiceDateField, CompareTypeEnum.LESSOREQUAL.getId(), lastDate));

                    } else if ("expense_next_year".equals(verifyType)) {
                        String nextYear = config.getString("expense_next_year");
                        Date firstDate = DateUtils.getFirstDateOfYear(expenseDate);
                        // When expense_next_year is "0", invoices dated before the first day of
                        // the expense year are flagged.
                        if ("0".equals(nextYear)) {
                            item.addFilter(new VerifyQFilter(invoiceDateField, CompareTypeEnum.LESS.getId(), firstDate));
                        }
                    } else if ("next_year_month".equals(verifyType)) {
                        String nextYear = config.getString("expense_next_year");
                        int newYearMon = BigDecimalUtil.transDecimal(config.getString("next_year_month")).intValue();
                        // Applies only when expense_next_year is "1" and the invoice's four-digit
                        // year is earlier than the expense year. The cutoff is the start of the
                        // invoice year plus 12 + next_year_month months. For example,
                        // next_year_month 3 gives the start of April in the following year. Any
                        // failure here leaves the item without this filter.
                        if ("1".equals(nextYear)) {
                            try {
                                int invoiceMonth = BigDecimalUtil.transDecimal(DateUtils.format(invoiceDate, "yyyy"))
                                        .intValue();
                                int expenseMonth = BigDecimalUtil.transDecimal(DateUtils.format(expenseDate, "yyyy"))
                                        .intValue();
                                if (invoiceMonth < expenseMonth) {
                                    Date endExpneseDate = DateUtils.addMonth(DateUtils.getFirstDateOfYear(invoiceDate),
                                            12 + newYearMon);
                                    if (endExpneseDate.compareTo(expenseDate) <= 0) {
                                        // A GREATEROREQUAL filter from 1970-01-01 matches any
                                        // invoice date at or after that day.
                                        item.addFilter(new VerifyQFilter(invoiceDateField,
                                                CompareTypeEnum.GREATEROREQUAL.getId(),
                                                DateUtils.stringToDate("1970-01-01")));
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }

            } else if ("custom_config".equals(verifyType)) {

                // Each array entry with a non-empty condition and a level that passes needVerify
                // becomes its own item keyed verify_ext_ plus its array index, so keys can skip
                // numbers. The shared item for custom_config is never added.
                JSONArray custArray = JSONArray.parseArray(configValue);
                for (int i = 0; i < custArray.size(); i++) {
                    JSONObject custom = custArray.getJSONObject(i);
                    String level = custom.getString("custom_level");
                    String customConfig = custom.getString("custom_config");
                    if (StringUtils.isNotEmpty(customConfig) && VerifyConstant.needVerify(level)) {
                        VerifyItem custItem = new VerifyItem(verifyType, level);
                        custItem.setName(custom.getString("custom_name"));
                        custItem.setMsg(custom.getString("custom_desc"));
                        custItem.setKey("verify_ext_" + i);
                        // 发票类型
                        String customInvoiceType = custom.getString("custom_invoice_type");
                        if (StringUtils.isNotEmpty(customInvoiceType)) {
                            List<Long> invoiceTypeList = new ArrayList<Long>(8);
                            String[] strs = customInvoiceType.split(",");
                            for (String str : strs) {
                                Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(str);
                                // 只保留大于0的类型
                                if (type > 0) {
                                    invoiceTypeList.add(type);
                                }
                            }
                            if (!invoiceTypeList.isEmpty()) {
                                VerifyQFilter filter = new VerifyQFilter("invoice_type", CompareTypeEnum.IN.getId(),invoiceTypeList);
                                filter.setLogic("0");
                                custItem.addFilter(filter);
                            }
                        }
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(customConfig,
                                FilterCondition.class);
                        List<SimpleFilterRow> listFilterRow = filterCondition.getFilterRow();
                        int size = listFilterRow.size();
                        int index = 0;
                        for (SimpleFilterRow row : listFilterRow) {
                            String fieldName = row.getFieldName();
                            // Fields that do not apply to this invoice type are blanked.
                            // authenticate_flag becomes transport_deduction for transport types.
                            if ("tax_recorded_status".equals(fieldName)) {
                                if (!Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()).contains(invoiceType)) {
                                    fieldName = "";
                                }
                            }
                            if ("authenticate_flag".equals(fieldName)) {
                                if (Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()).contains(invoiceType)) {
                                    fieldName = "transport_deduction";
                                } else if (!Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes())
                                        .contains(invoiceType)) {
                                    fieldName = "";
                                }
                            }
                            if ("seat_grade".equals(fieldName)) {
                                fieldName = getTrainSeatGradeByInvoiceType(invoiceType);
                            } else if ("seat_grade_name".equals(fieldName)) {
                                fieldName = getAirSeatGradeNameByInvoiceType(invoiceType);
                            }
                            index++;
                            VerifyQFilter rowFilter = new VerifyQFilter();
                            // An extra "(" on the first row and ")" on the last wrap the whole
                            // custom condition in one bracket pair. A single row gets both.
                            if (index == 1) {
                                rowFilter.setLeftBracket(StringUtils.trimToEmpty(row.getLeftBracket()) + "(");
                            } else {
                                rowFilter.setLeftBracket(row.getLeftBracket());
                            }
                            if (index == size) {
                                rowFilter.setRightBracket(StringUtils.trimToEmpty(row.getRightBracket()) + ")");
                            } else {
                                rowFilter.setRightBracket(row.getRightBracket());
                            }

                            rowFilter.setLogic(row.getLogic());
                            List<FilterValue> filterValueList = row.getValue();
                            if (filterValueList != null) {
                                List<Object> filterValues = new ArrayList<Object>(filterValueList.size());
                                for (FilterValue value : filterValueList) {
                                    // For transport_deduction only the values 0, 1 and 2 are kept.
                                    if ("transport_deduction".equals(fieldName)) {
                                        if(!"0".equals(value.getValue()) && !"1".equals(value.getValue()) && !"2".equals(value.getValue())){
                                            continue;
                                        }
                                    }
                                    filterValues.add(value.getValue());
                                }
                                // If no value survives, the field name is blanked. A null value
                                // list leaves the value unset.
                                if(filterValues.isEmpty()){
                                    fieldName = "";
                                }
                                rowFilter.setValue(filterValues);
                            }
                            rowFilter.setProperty(fieldName);
                            rowFilter.setCp(row.getCompareType());
                            custItem.addFilter(rowFilter);
                        }
                        list.add(custItem);
                    }
                }
                continue;
            } else if ("filetype_config".equals(verifyType)) {
                // File type rules add items keyed verify_filetype_ plus the array index. The
                // shared item for this key is never added.
                JSONArray fileTypeConfigArray = JSONArray.parseArray(configValue);

                String thisTimeFileType = getThisTimeFileType(invoiceMap);
                for (int i = 0; i < fileTypeConfigArray.size(); i++) {
                    JSONObject fileTypeConfig = fileTypeConfigArray.getJSONObject(i);
                    String invoiceTypeConfig = fileTypeConfig.getString("file_invoice_type");
                    String fileCustomLevel = fileTypeConfig.getString("file_custom_level");
                    if("3".equals(fileCustomLevel)){
                        // 不校验了
                        continue;
                    }
                    if (StringUtils.isNotEmpty(invoiceTypeConfig)) {
                        String[] type0 = invoiceTypeConfig.split(",");
                        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
                        // 判断发票类型中是否包含本张发票
                        if (Arrays.asList(type0).contains(awsType)) {
                            // 判断本张发票文件类型
                            String fileType = fileTypeConfig.getString("file_type");
                            if (StringUtils.isNotEmpty(fileType)) {
                                String[] type1 = fileType.split(",");
                                List<String> collect = Arrays.stream(type1).filter(f -> !"".equals(f)).collect(Collectors.toList());
                                // The current file type is lowercased and the configured types are
                                // not, so a configured type matches only when written in
                                // lowercase.
                                if (collect.contains(thisTimeFileType.toLowerCase())) {
                                    // 新建文件类型校验item
                                    VerifyItem fileItem = new VerifyItem(verifyType, fileCustomLevel);
                                    fileItem.setName(fileTypeConfig.getString("file_custom_name"));
                                    fileItem.setMsg(fileTypeConfig.getString("file_custom_name"));
                                    fileItem.setKey("verify_filetype_" + i);
                                    list.add(fileItem);
                                }
                            }
                        }
                    }
                }
                continue;
            } else if ("e_rec_check_compare".equals(verifyType) &&
                (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))) {
                // Applies only to electric ordinary and electric special invoices. An item is
                // added when a compare result exists and the level is not "3", with the differing
                // fields placed in %1$s.
                String level = config.getString("e_rec_check_compare");
                String compareResult = getThisTimeCompareResult(invoiceMap);
                if(StringUtils.isNotEmpty(compareResult) && !"3".equals(level)){
                    VerifyItem fileItem = new VerifyItem(verifyType, level);
                    fileItem.setName(ResManager.loadKDString("数电专普发票票面关键信息比对", "VerifyService_73",
                        "imc-rim-common"));
                    fileItem.setMsg(String.format(ResManager.loadKDString("对比发票文件识别解析结果和税局查验结果疑似不一致，请关注发票文件是否异常，不一致字段:[%1$s]。", "VerifyService_74",
                        "imc-rim-common"), compareResult));
                    fileItem.setKey("e_rec_check_compare");
                    list.add(fileItem);
                }
                continue;
            }
            // The shared item is kept only if its level passes needVerify and it has a filter or a
            // message.
            if (VerifyConstant.needVerify(item.getConfig())
                    && (!item.getFilterList().isEmpty() || !StringUtils.isEmpty(item.getMsg()))) {
                list.add(item);
            }
        }

        return list;
    }

}
