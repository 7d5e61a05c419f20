/*
 * Classifies invoices from the shape of their code and number, and tests invoice type codes
 * against fixed sets of InputInvoiceTypeEnum members. checkInvoiceType returns string type codes
 * and tries the two blockchain patterns (isBlockChainType, isYunNanBlockchain) before its prefix
 * and suffix rules. checkShowItems and checkOriginalState reuse the same two tests. Most other
 * methods are predicates on their arguments alone. isCompanySealInvoice reads the rim_verify
 * configuration through RimConfigUtils, and removeEleInvoiceCode edits the JSON it is given. No
 * state is kept between calls.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceConvertUtils {
	
	/**
	 * 根据发票代码和号码转换发票类型
	 */
	public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
		
		// When both code and number are present, the code length picks the branch. 12-character
		// codes that match no rule, and code lengths other than 8, 10 or 12, fall through to "3"
		// at the end.
		if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)) {
			// 12位
			if (invoiceCode.length() == 12) {

				String lastTwoStr = invoiceCode.substring(invoiceCode.length() - 2);
				String firstStr = invoiceCode.substring(0, 1);
				// substring(5, 6) and substring(7, 8) are the sixth and eighth characters
				// (zero-based indexes 5 and 7).
				String sixthStr = invoiceCode.substring(5, 6);
				String eighthStr = invoiceCode.substring(7, 8);
				// 区块链发票
				if (isBlockChainType(invoiceCode, invoiceNo) || isYunNanBlockchain(invoiceCode, invoiceNo)) {
					return "1";// 默认认为是增值税专用发票
				} else if (firstStr.equals("0") && lastTwoStr.equals("12")) {// 机动车销售统一发票
					return "15";
				} else if (firstStr.equals("0") && lastTwoStr.equals("11")) {// 增值税专用发票
					return "1";
				} else if (firstStr.equals("0") && lastTwoStr.equals("06")) {// 增值税通用机打
					return "5";
				} else if (firstStr.equals("0") && lastTwoStr.equals("07")) {// 二联增值税通用机打
					return "5";
				} else if (firstStr.equals("0") && lastTwoStr.equals("17")) {// 二手车销售统一发票
					return "13";
				} else if ((sixthStr.equals("1") || sixthStr.equals("2")) && eighthStr.equals("2")) {// 增值税电子专用发票
					return "12";
				} else if (firstStr.equals("0") && lastTwoStr.equals("13")) {// 增值税电子普通发票
					return "2";
				}
			} else if (invoiceCode.length() == 10) {
				
				// 按发票代码后三位区分
				String endStr = invoiceCode.substring(invoiceCode.length() - 3);
				// Example: "1234567130" ends in "130" and gives "4", while "1234567150" gives "3".
				if (endStr.equals("130") || endStr.equals("140") || endStr.equals("160") || endStr.equals("170")) {
					return "4";
				} else {
					return "3";
				}
			} else if (invoiceCode.length() == 8 && invoiceNo.length() == 10) {
				return "25";
			}
		} else if (StringUtils.isEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)) {
			if (invoiceNo.length() == 20) {
				return "26";
			}
		}
		return "3";
	}

	public static Long getInvoiceTypeForScanner(String scanType, String invoiceCode) {
		InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getTypeByScannerType(scanType);
		// An unknown scanner type gives null rather than a default code.
		if (inputInvoiceTypeEnum == null) {
			return null;
		}
		//电子发票扫码需要区分为普通发票还是电子发票
		if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY == inputInvoiceTypeEnum && isTollElectronicInvoice(invoiceCode)) {
			//通行费电子发票
			inputInvoiceTypeEnum = InputInvoiceTypeEnum.TOLL_ELECTRON;
		}

		return inputInvoiceTypeEnum.getCode();
	}

	private static boolean isTollElectronicInvoice(String invoiceCode) {
		if (StringUtils.isEmpty(invoiceCode) || invoiceCode.length() < 12) {
			return false;
		}

		// Tests indexes 10 and 11, the last two characters of a 12-character code. Longer codes
		// are tested at the same positions.
		return "12".equals(invoiceCode.substring(10, 12));
	}

	/**
	 * 
	* @param originalCurrency
	* @return   
	* @Title: changeCurrency   
	* @Description: 转换币种  
	 */
	public static String changeCurrency(String originalCurrency) {
		
		String resultCurrency = "";
		
		// Null and empty both map to "RMB", as does "CNY". The HKD and USD branches return their
		// input unchanged, the same as the final else.
		if (StringUtils.isEmpty(originalCurrency)) {
			resultCurrency = "RMB";
		} else if ("CNY".equals(originalCurrency)) {
			resultCurrency = "RMB";
		} else if ("HKD".equals(originalCurrency)) {
			resultCurrency = "HKD";
		} else if ("USD".equals(originalCurrency)) {
			resultCurrency = "USD";
		} else {
			// 找不到的币种,直接传原值
			resultCurrency = originalCurrency;
		}
		
		return resultCurrency;
	}
	
	/**
	 * 
	* @param invoiceType
	* @return   
	* @Title: isVatInvoiceType   
	* @Description: 是否增值税发票  
	 */
	public static boolean isVatInvoiceType(Long invoiceType) {
		// 增值税相关的
		if (null != invoiceType
				&& (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)// 增值税普票（电）
						|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)// 增值税专票（电）
						|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)// 增值税普票（纸）
						|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)// 增值税专票（纸）
						|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)// 数电票（卷）
						|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)// 通行费电子普通发票
						|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)// 机动车销售发票
						|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)// 二手车销售发票
						|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)// 全电专票（电）
						|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)// 全电普票（电）
						|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)// 航空电子客票行程单
						|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)// 铁路电子客票行程单
						|| InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)// 机动车销售(电)
						|| InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)// 二手车电子销售发票	
						|| InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)// 通行费发票	
						)){
			// Reached only for a non-null type equal by value (Long.equals) to one of the listed
			// enum codes. Everything else, including null, gives false.
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否为电子发票
	 * @param invoiceType
	 * @return
	 */
	@Deprecated // 已废弃，请使用：InputInvoiceTypeEnum.isEleInvoice
	public static boolean isEleInvoiceType(Long invoiceType) {
		// 增值税相关的
		if (null != invoiceType
				&& (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)// 增值税普票（电）
						|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)// 增值税专票（电）
						|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)// 通行费电子普通发票
						|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)// 电子发票（通用机打）
						)) {
			// Same value comparison as isVatInvoiceType, over a smaller set of four electronic
			// types. Null gives false.
			return true;
		}
		return false;
	}
	
	
	/**
	 * 
	* @param invoiceType
	* @return   
	* @Title: isInvoiceAmountInvoiceType   
	* @Description: 是否查验金额  
	 */
	public static boolean isInvoiceAmountInvoiceType(Long invoiceType) {
		// 金额相关的
		return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)// 增值税普票（电）
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)// 增值税专票（电）
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)// 增值税普票（纸）
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)// 增值税专票（纸）
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)// 数电票（卷）
				|| InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)// 航空发票
				|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)// 机动车
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)// 通行费电子普通发票
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)// 全电专票（电）
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)// 全电普票（电）
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)// 航空电子客票行程单
				|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)// 铁路电子客票行程单
				|| InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)// 委托代征完税税凭证
				|| InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)// 机动车销售(电)
				|| InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)// 通行费发票
				;
	}
	
	

	
	/**
	 * 
	* @param invoiceType
	* @return   
	* @Title: isCompanySealInvoice   
	* @Description: 是否盖公章的发票  
	 */
	public static boolean isCompanySealInvoice(Long invoiceType) {
		// 盖公章的发票
		String sealType = RimConfigUtils.getConfig("rim_verify", "sealvatonly");
		// The rim_verify/sealvatonly setting narrows the set. "1" keeps only the four types below,
		// while any other value, including a missing one, also admits quota and general paper
		// invoices.
		if ("1".equals(sealType)) {// 只查验增值税发票
			return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)// 增值税普票（纸）
					|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)// 增值税专票（纸）
					|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)// 数电票（卷）
					|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)// 机动车
					;
		} else {// 查验所有发票
			return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)// 增值税普票（纸）
					|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)// 增值税专票（纸）
					|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)// 数电票（卷）
					|| InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)// 机动车
					|| InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)// 定额发票
					|| InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)// 纸质发票（通用机打）
					;
		}
	}
	
	/**
	 * 
	 * @param invoiceType
	 * @return
	 */
	@Deprecated
	public static boolean isVatInvoiceTypeForAws(String invoiceType) {
		// 增值税发票相关
		if (StringUtils.isNotEmpty(invoiceType)
				&& ("1".equals(invoiceType)// 增值税专用发票
						|| "2".equals(invoiceType)// 增值税普通发票
						|| "3".equals(invoiceType)// 普通发票（折叠票）
						|| "4".equals(invoiceType)// 海关缴款书
						|| "5".equals(invoiceType)// 增值税发票（通用机打）
						|| "12".equals(invoiceType)// 增值税电子专用发票
						|| "13".equals(invoiceType)// 二手车发票
						|| "15".equals(invoiceType)// 机动车发票
						|| "83".equals(invoiceType)// 铁路电子客票
						|| "84".equals(invoiceType)// 航空发票
						|| "72".equals(invoiceType)// 增值税发票（通行费）
						)) {
			// Compares string type codes, not the enum's Long codes. Null or empty input gives
			// false.
			return true;
		}
		return false;
	}
	
	/**
	 * 
	* @param invoiceCode
	* @param invoiceNo
	* @return   
	* @Title: isBlockChainType   
	* @Description: 是否区块链发票   
	 */
	public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
		if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)) {
			// Requires a 12-character code and an 8-character number. The code's first five
			// characters must equal "14403" and its ninth character (index 8) must be "9".
			if (invoiceCode.length() == 12 && invoiceNo.length() == 8) {
				if ("14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断云南区块链发票的条件：
	 * 	发票代码12位，	第2到5位是5300，	第8，9位是09或者19
	 *
	 * @param invoiceCode
	 * @param invoiceNo
	 * @return
	 */
	public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {

		if (StringUtils.isEmpty(invoiceCode) || StringUtils.isEmpty(invoiceNo)) {
			return false;
		}

		if (invoiceCode.length() == 12 && invoiceNo.length() == 8) {
			// substring(1, 5) covers characters two to five and substring(7, 9) characters eight
			// and nine, the positions named in the doc comment.
			return "5300".equals(invoiceCode.substring(1, 5))
					&& ("09".equals(invoiceCode.substring(7, 9)) || "19".equals(invoiceCode.substring(7, 9)));
		} else {
			return false;
		}
	}

	public static boolean isBlockchain(String invoiceCode) {

		// Applies the same code test as isBlockChainType, but checks neither the number nor an
		// exact 12-character length. Any code of at least 9 characters can match.
		if (StringUtils.isEmpty(invoiceCode) || invoiceCode.length() < 9) {
			return false;
		}

		return "14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9));
	}
	
	/**
	 * 
	 * @param fileType1
	 * @param fileType2
	 * @return -1表示 fileType1优先级高，0相等， 1 表示 fileType2优先级高。
	 */
	public static int compareFilePriority(String fileType1, String fileType2) {

		// 优先比较文件优先级, 空的默认-1
		if (StringUtils.isNotEmpty(fileType1)) {

			// Equal strings are checked first, so "4" against "4" gives 0 before the "4" rule
			// applies.
			if (fileType1.equals(fileType2)) {
				return 0;
			}

			// When the first type is "4", it loses to any different second type.
			if (fileType1.equals("4")) {// 说明 开票系所传入 文件地址都为 电子文件
				return 1;
			}

			// Both values are parsed as integers, so a null or non-numeric fileType2 throws
			// NumberFormatException. The larger number wins: "3" against "1" gives -1. Strings
			// that differ but are numerically equal, such as "03" and "3", give 1.
			Integer fileTypePre = Integer.parseInt(fileType1);
			Integer fileTypeNext = Integer.parseInt(fileType2);
			if (fileTypePre > fileTypeNext) {
				return -1;
			} else {
				return 1;
			}

		} else {
			// An empty first type returns -1 whatever the second type is.
			return -1;
		}

	}
	
	/***
     * 
    * @param invoice
    * @return   
    * @Title: checkRoadBridgeMustInput   
    * @Description: 校验电子票据单号是否填写   
	 */
	public static boolean checkRoadBridgeMustInput(JSONObject invoice) {
		if (ObjectUtils.isEmpty(invoice)) {
			return false;
		}
		// 一些条件校验
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
		// 过路过桥费发票,发票代码和出口必录一项
		if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
			// 发票代码和出口都为空
			if (StringUtils.isEmpty(invoice.getString("invoiceCode")) && StringUtils.isEmpty(invoice.getString("exit"))) {
				// True means required input is missing, not that the check passed. This happens
				// only for a road/bridge invoice with neither invoiceCode nor exit. All other
				// cases, including an empty invoice, give false.
				return true;
			}
		}
		return false;
	}

	public static Pair<Boolean, String> checkShowItems(JSONObject invoice) {
		boolean showItems = false;
		String showType = "0";

		if (invoice != null) {
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
			String originalState = invoice.getString("originalState");
			JSONArray items = invoice.getJSONArray("items");
			// More than 8 items (9 or more) turns on showItems. showType becomes "1" only if the
			// type also passes checkOriginalState and originalState is the string "1". A null
			// invoice yields (false, "0").
			if (!CollectionUtils.isEmpty(items) && items.size() > 8) {
				showItems = true;
				if (checkOriginalState(invoiceType, invoice.getString("invoiceCode"), invoice.getString("invoiceNo")) && "1".equals(originalState)) {
					showType = "1";
				}
			}
		}
		return Pair.of(showItems, showType);

	}

	public static boolean checkOriginalState(Long invoiceType, String invoiceCode, String invoiceNo) {
		// An ordinary electronic invoice counts only if its code and number match neither
		// blockchain pattern. Special electronic and toll electronic types count regardless of
		// code.
		return (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) && !InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo) && !InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo))//普通电子票
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) //电子专票
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) //电子普通发票（通行费）
				;
	}

	
	/**
	 * 
	* @param invoiceType
	* @param invoiceCode
	* @return   
	* @Title: isValidVatInvoiceCode   
	* @Description: 是否包含发票代码的发票   
	 */
	public static  boolean isValidVatInvoiceCode(Long invoiceType, String invoiceCode) {
		// 海关完税
		if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			// The HGJKS type passes even with an empty code. Other types need a code of 10 or 12
			// characters.
			return true;
		}
		// 10 和 12位发票代码
		if (StringUtils.isNotEmpty(invoiceCode)) {
			int length = invoiceCode.length();
			if (length == 10 || length == 12) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	* @param invoiceType
	* @return   
	* @Title: isSaleListInvoiceType   
	* @Description:是否销货清单  
	 */
	public static boolean isSaleListInvoiceType(Long invoiceType) {
		// 增值税普票（电、纸）、增值税专票（电、纸），通行费电子普通发票
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	* @param invoiceCode
	* @param invoiceNo
	* @return   
	* @Title: getInvoiceCodeAndNo   
	* @Description: 组装发票代码和号码   
	 */
	public static String getInvoiceCodeAndNo(String invoiceCode, String invoiceNo, String spitChar) {
		
        // The separator is added only when both parts are present. ("A", "B", "-") gives "A-B",
        // ("", "B", "-") gives "B", and two empty inputs give "".
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(invoiceCode)) {
            sb.append(invoiceCode);
        }
        if (!StringUtils.isEmpty(invoiceNo)) {
            if (sb.length() > 0) {
                sb.append(spitChar);
            }
            sb.append(invoiceNo);
        }
        return sb.toString();
    }
	
	 /**
     * 
     * @param text
     * @return
     */
    public static String extractRemarkInvoiceCodeAndNo(String text, String keyword) {
    	
    	try {
    		// The lookbehind keeps the keyword out of the match, and Pattern.quote lets the
    		// keyword contain regex characters. This first pattern needs an ASCII colon directly
    		// after the keyword.
    		Pattern pattern = Pattern.compile("(?<=" + Pattern.quote(keyword) + "):\\s*\\d+");
            Matcher matcher = pattern.matcher(text);
            // 后面跟空格
            Pattern pattern1 = Pattern.compile("(?<=" + Pattern.quote(keyword) + ")\\s*\\d+");
            Matcher matcher1 = pattern1.matcher(text);
            if (matcher.find()) {
                // Stripping non-digits removes the colon and spaces. Example: keyword "No" with
                // text "No: 123" gives "123".
                return matcher.group(0).replaceAll("[^\\d]", "");
            } else if (matcher1.find()) {
                return matcher1.group(0).replaceAll("[^\\d]", "");
            } else {
                return "";
            }
    		
		} catch (Exception e) {
			// Any exception, such as from a null text or keyword, yields an empty string instead
			// of propagating.
			return "";
		}
    }

	public static boolean checkElectronicNo(String electronicNo) {
		// True only for a non-blank string of exactly 20 characters.
		return StringUtils.isNotBlank(electronicNo) && electronicNo.length() == 20 ? true : false;
	}

	public static void removeEleInvoiceCode(Long invoiceType, JSONObject invoiceJson) {
		if (invoiceJson == null) {
			return;
		}
		if (invoiceType == null) {
			// When no type is given, the JSON's invoiceType is concatenated with "", so a missing
			// value is passed on as the string "null".
			invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.get("invoiceType") + "");
		}
		if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
			// Both the camel-case and snake-case keys are removed, in place on the caller's
			// object.
			invoiceJson.remove("invoiceCode");
			invoiceJson.remove("invoice_code");
		}
	}

	/**
	 * 检验预检查校验通过后 是否可以更新数据
	 * @param preCheckStatus 预检查状态
	 * @param nowValue 当前值
	 * @return 是否可以更新成当前值， true:可以更新
	 */
	public static boolean canUpdateData(String preCheckStatus, String nowValue) {
		// Any status other than "1", including null or empty, allows the update. With "1", only a
		// non-blank nowValue may overwrite.
		if (StringUtils.isEmpty(preCheckStatus) || !preCheckStatus.equals("1")) {
			// preCheckStatus不为1 预检查没有完成，都更新成当前值
			return true;
		} else {
			// preCheckStatus=1 预检查完成，如果当前值非空，才更新成当前值
			if (StringUtils.isNotBlank(nowValue)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断是否为8位代码、10位号码的财政票据
	 * @param invoiceCode
	 * @param invoiceNo
	 * @return
	 */
	public static boolean isFinancialInvoice(String invoiceCode, String invoiceNo) {
		if (StringUtils.isEmpty(invoiceCode) || StringUtils.isEmpty(invoiceNo)) {
			return false;
		}
		// Reached only when both values are non-empty. Returns true just for an 8-character code
		// with a 10-character number.
		if (StringUtils.isNotEmpty(invoiceCode) && invoiceCode.length() == 8 && StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 10) {
			return true;
		}
		return false;
	}
}
