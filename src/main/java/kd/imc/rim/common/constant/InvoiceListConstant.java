/*
 * Defines the request parameter names and query-type codes for the invoice ledger list views.
 * getInvoiceType turns a query type into the set of input invoice types offered for it: a fixed
 * five-type list for deduction queries, a shared tax-deduction list, or every enum value for
 * anything else.
 */
package kd.imc.rim.common.constant;

/**
 * 发票台账列表的相关常量
 */
public class InvoiceListConstant {

    public static final String PARAM_QUERY_TYPE = "querytype";

    public static final String PARAM_MAIN_FORM_ID = "mainformid";

    public static final String PARAM_INVOICE_TYPE = "invoicetype";

    public static final String PARAM_SUPPLIER_NAME = "supplier_name";

    /**
     * 发票台账 -- 票池
     */
    public static final String QUERY_TYPE_TICKETPOOL = "ticket_pool";

    /**
     * 发票台账 -- 个人票
     */
    public static final String QUERY_TYPE_PERSON_TICKET = "person_ticket";

    /**
     * 发票台账 -- 可抵扣
     */
    public static final String QUERY_TYPE_DEDUCTION = "deduction";

    /**
     * 发票台账 -- 首扣联
     */
    public static final String QUERY_TYPE_UNDEDUCTION = "undeduction";


    /**
     * 发票台账 -- 可退税
     */
    public static final String QUERY_TYPE_DRAWBACK = "drawback";

    /**
     * 发票台账 -- 可抵税
     */
    public static final String QUERY_TYPE_TAXDEDUCTION = "taxdeduction";

    /**
     * 发票台账 -- 勾选台账批量勾选可抵扣
     */
    public static final String QUERY_TYPE_READYDEDUCTION = "readyselect_deduction";
    /**
     * 发票台账 -- 勾选台账批量勾选首扣联
     */
    public static final String QUERY_TYPE_READYUNDEDUCTION = "readyselect_undeduction";
    /**
     * 发票台账 -- 勾选台账批量勾选可抵税
     */
    public static final String QUERY_TYPE_READYTAXDEDUCTION = "readyselect_taxdeduction";

    /**
     * 发票台账 -- 当期认证
     */
    public static final String QUERY_TYPE_CURRENT_PERIOD = "current_period";

    /**
     * 发票台账 -- 退税认证
     */
    public static final String QUERY_TYPE_DRAWBACK_PERIOD = "drawback_period";
    /**
     * 发票台账 -- 农产品已处理
     */
    public static final String QUERY_TYPE_AGRIC_HANDLE_SELFPRODUCED = "agric_handle_selfproduced";
    public static final String QUERY_TYPE_AGRIC_HANDLE_SMALLSCALE_SPECIAL = "agric_handle_smallscale_special";

    /** 单据匹配 */
    public static final String BILL_MATCH = "bill_match";

    /**
     * 发票台账 -- 进销项台账 已记录
     */
    public static final String QUERY_TYPE_RECORDED = "recorded";

    /**
     * 勾选抵扣
     */
    public static final String OPERATE_TYPE_SELECT = "deduction_select";
    /**
     * 取消勾选抵扣
     */
    public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";


    /**
     * Returned for the tax-deduction query types. This same array instance is handed back on every
     * such call, not a copy.
     */
    private static final InputInvoiceTypeEnum TAXDEDUCTION_TYPES[] = {
            InputInvoiceTypeEnum.ALL_INVOICE,
            InputInvoiceTypeEnum.ORDINARY_ELECTRON,
            InputInvoiceTypeEnum.ELECTRIC_ORDINARY,
            InputInvoiceTypeEnum.AIR_INVOICE,
            InputInvoiceTypeEnum.TRAIN_INVOICE,
            InputInvoiceTypeEnum.TRANSPORT_INVOICE,
            InputInvoiceTypeEnum.BOAT_INVOICE,
            InputInvoiceTypeEnum.GENERAL_ELECTRON
    };

    /**
     * Each comparison calls equals on a String constant against the Object argument, so null, a
     * non-String value or an unknown code falls to the last branch. For example, "drawback"
     * returns every InputInvoiceTypeEnum value, "taxdeduction" returns the eight-element shared
     * array, and "deduction" gets a new five-element array on each call.
     */
    public static InputInvoiceTypeEnum[] getInvoiceType(Object filed) {
        if (QUERY_TYPE_DEDUCTION.equals(filed) || QUERY_TYPE_UNDEDUCTION.equals(filed)) {
            return new InputInvoiceTypeEnum[]{
                    InputInvoiceTypeEnum.ALL_INVOICE,
                    InputInvoiceTypeEnum.SPECIAL_PAPER,
                    InputInvoiceTypeEnum.SPECIAL_ELECTRON,
                    InputInvoiceTypeEnum.TOLL_ELECTRON,
                    InputInvoiceTypeEnum.MOTOR_INVOICE
            };
        } else if (QUERY_TYPE_TAXDEDUCTION.equals(filed) || QUERY_TYPE_READYTAXDEDUCTION.equals(filed)) {
            return TAXDEDUCTION_TYPES;
        } else {
            return InputInvoiceTypeEnum.values();
        }
    }


}
