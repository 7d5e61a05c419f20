/*
 * Recognizes the keys of tax Excel imports and turns the free-text invoice status and invoice type
 * labels from imported sheets into code strings. The two key checks test a blank-guarded key
 * against fixed constants. getInvoiceStatus and getInvoiceType work by ordered substring tests. In
 * getInvoiceType, isQdzp's paper result overrides the chain, and codes "1" and "3" are re-derived
 * by InvoiceConvertUtils.checkInvoiceType from the invoice code and number.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class TaxExcelImportConstant {
	public static final String IMPORT_DEDUCT_EXCEL		   ="import_deduct_excel";//勾选导入代码
	public static final String IMPORT_NOT_DEDUCT_EXCEL	   ="import_not_deduct_excel";//未勾选导入代码
	public static final String IMPORT_HKJK_DEDUCT		   ="import_hkjk_deduct";//勾选导入代码
	public static final String IMPORT_HKJK_NOT_DEDUCT	   ="import_hkjk_not_deduct";//未勾选导入代码
	public static final String IMPORT_DKDJ_DEDUCT		   ="import_dkdj_deduct";//勾选导入代码
	public static final String IMPORT_DKDJ_NOT_DEDUCT	   ="import_dkdj_not_deduct";//未勾选导入代码
	public static final String IMPORT_AUTHENTICATE_EXCEL   ="import_authenticate_excel";//认证导入


	/**
	 * True for the six deduct and not-deduct keys (plain, hkjk and dkdj variants); false for a
	 * blank key, the authenticate key or any other value.
	 */
	public static Boolean isDeductTaxExcelImport(String key){
		if(StringUtils.isBlank(key)){
			return false;
		}
		return IMPORT_DEDUCT_EXCEL.equals(key)
				||IMPORT_NOT_DEDUCT_EXCEL.equals(key)
				||IMPORT_HKJK_DEDUCT.equals(key)
				||IMPORT_HKJK_NOT_DEDUCT.equals(key)
				||IMPORT_DKDJ_DEDUCT.equals(key)
				||IMPORT_DKDJ_NOT_DEDUCT.equals(key);
	}

	/**
	 * Accepts the same six keys as isDeductTaxExcelImport plus the authenticate key; a blank key
	 * gives false.
	 */
	public static Boolean isTaxExcelImport(String key){
		if(StringUtils.isBlank(key)){
			return false;
		}
		return IMPORT_DEDUCT_EXCEL.equals(key)
				||IMPORT_NOT_DEDUCT_EXCEL.equals(key)
				||IMPORT_AUTHENTICATE_EXCEL.equals(key)
				||IMPORT_HKJK_DEDUCT.equals(key)
				||IMPORT_HKJK_NOT_DEDUCT.equals(key)
				||IMPORT_DKDJ_DEDUCT.equals(key)
				||IMPORT_DKDJ_NOT_DEDUCT.equals(key);
	}


	//发票状态
	public static String getInvoiceStatus(String status){
		// Stays "0" for a null or empty status or text that matches no keyword.
		String invoiceStatus = "0";
		if(StringUtils.isNotEmpty(status)){
			if(StringUtils.contains(status, "正常")){
				invoiceStatus = "0";
			}

			// Later tests overwrite earlier ones: "正常作废" ends as "2", and "待确认" is tested last so
			// "作废待确认" ends as "6".
			if(StringUtils.contains(status, "作废")){
				invoiceStatus = "2";
			}else if(StringUtils.contains(status, "异常")){
				invoiceStatus = "4";
			}else if(StringUtils.contains(status, "红冲")){
				invoiceStatus = "3";
				// "部分红冲" goes "3" then "7"; if both "部分" and "全额" appear, "全额" is tested later and
				// wins with "8".
				if(StringUtils.contains(status, "部分")) {
					invoiceStatus = "7";
				}
				if(StringUtils.contains(status, "全额")) {
					invoiceStatus = "8";
				}
			}
			if(StringUtils.contains(status, "待确认")){
				invoiceStatus = "6";
			}
		}
		return invoiceStatus;
	}

	//获取发票类型
	public static String getInvoiceType(String invoiceType , String invoiceCode , String invoiceNo){
		// Returns "" for an empty label or one matching no branch and no paper rule.
		String awsType = "";
		if(StringUtils.isNotEmpty(invoiceType)){
			// The first matching branch wins, so order decides overlaps: a label with "数电" and
			// "通行费" gets "72" because that pair is tested before the lone "通行费" test that gives
			// "15".
			if(StringUtils.contains(invoiceType, "电子普通")){
				awsType = "1";
			}else if(StringUtils.contains(invoiceType, "数电")&&StringUtils.contains(invoiceType, "通行费")){
				awsType = "72";
			}else if(StringUtils.contains(invoiceType, "通行费")){
				awsType = "15";
			}else if(StringUtils.contains(invoiceType, "电子专用")){
				awsType = "2";
			}else if(StringUtils.contains(invoiceType, "电子发票")&&StringUtils.contains(invoiceType, "普通")){
				awsType = "26";
			}else if(StringUtils.contains(invoiceType, "电子发票")&&StringUtils.contains(invoiceType, "专用")){
				awsType = "27";
			}else if(StringUtils.contains(invoiceType, "数电")&&StringUtils.contains(invoiceType, "普通")){
				awsType = "26";
			}else if(StringUtils.contains(invoiceType, "数电")&&StringUtils.contains(invoiceType, "专用")){
				awsType = "27";
			}else if(StringUtils.contains(invoiceType, "电子发票")&&StringUtils.contains(invoiceType, "数电")){
				awsType = "26";
			}else if(StringUtils.contains(invoiceType, "电子发票")&&StringUtils.contains(invoiceType, "铁路")){
				awsType = "29";
			}
			else if(isEleTypeExcel(invoiceType) && StringUtils.contains(invoiceType, "航空运输")){
				awsType = "28";

			}else if(isEleTypeExcel(invoiceType) && StringUtils.contains(invoiceType, "铁路")){
				awsType = "29";
			}else if(StringUtils.contains(invoiceType, "数电")&&StringUtils.contains(invoiceType, "机动车")){
				awsType = "83";
			}else if(StringUtils.contains(invoiceType, "数电")&&StringUtils.contains(invoiceType, "二手车")){
				awsType = "84";
			}
			else if(StringUtils.contains(invoiceType, "增值税普通发票")){
				awsType = "3";
			}else if(StringUtils.contains(invoiceType, "增值税专用发票")){
				awsType = "4";
			}else if(StringUtils.contains(invoiceType, "机动车")){
				awsType = "12";
			}else if(StringUtils.contains(invoiceType, "二手车")){
				awsType = "13";
			}
			//以上信息不能原子判断出来的需要根据发票号码等信息加强判断
			String qdzp = isQdzp(invoiceType);
			if(StringUtils.isNotEmpty(qdzp)){
				awsType = qdzp;
			}else if("1".equals(awsType) || "3".equals(awsType)){
				awsType=InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
			}
		}
		return awsType;
	}

	/**
	 * Null or empty gives false, and "数电" alone without "票" or "发票" does not match.
	 */
	public static Boolean isEleTypeExcel(String chniese){
		if(StringUtils.isEmpty(chniese)){
			return false;
		}
		return StringUtils.contains(chniese, "数电票") || StringUtils.contains(chniese, "数电发票") ;
	}

	//电子纸质发票特殊判断
	public static String isQdzp(String invoiceType){
		String awsType = "";
		if(StringUtils.contains(invoiceType,"数电纸质发票") && StringUtils.contains(invoiceType,"普通")){
			awsType = "3";
		}else if(StringUtils.contains(invoiceType,"纸质发票") && StringUtils.contains(invoiceType,"普通")){
			awsType = "3";
		}else if(StringUtils.contains(invoiceType,"数电纸质发票") && StringUtils.contains(invoiceType,"专用")){
			awsType = "4";
		}else if(StringUtils.contains(invoiceType,"纸质发票") && StringUtils.contains(invoiceType,"专用")){
			awsType = "4";
		}
		return awsType;
	}

}
