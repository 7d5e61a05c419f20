/*
 * Picks a converter subclass from an AWS invoice type code; the converter turns invoice JSON into
 * national-standard (国标) fields. A caller gets an instance from newInstance and then calls convert
 * on it.
 */
package kd.imc.rim.common.invoice.model.evp;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.evp.gbconvert.AirEleGBConvert;
import kd.imc.rim.common.invoice.model.evp.gbconvert.ElectricOrdinaryGBConvert;
import kd.imc.rim.common.invoice.model.evp.gbconvert.ElectricSpecialGBConvert;
import kd.imc.rim.common.invoice.model.evp.gbconvert.FinancialGBConvert;
import kd.imc.rim.common.invoice.model.evp.gbconvert.OrdinaryGBConvert;
import kd.imc.rim.common.invoice.model.evp.gbconvert.SpecialGBConvert;
import kd.imc.rim.common.invoice.model.evp.gbconvert.TrainEleGBConvert;

public class GBConvertService {
	
	/**
	 * First maps the AWS type to an internal type code. It returns null if that code is null or 0,
	 * or if it matches none of the seven handled codes, so callers must check for null before
	 * calling convert. The codes are compared with equals, so boxed Long values compare by value.
	 */
	public static GBConvertService newInstance(String invoiceType) {
		Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
		if(type == null || type == 0L) {
			return null;
		}
		if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type)) {
			return new ElectricOrdinaryGBConvert();
		} else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)) {
			return new ElectricSpecialGBConvert();
		} else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type)) {
			return new SpecialGBConvert();
		} else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type)) {
			return new OrdinaryGBConvert();
		} else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {
			return new FinancialGBConvert();
		} else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {
			return new TrainEleGBConvert();
		} else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
			return new AirEleGBConvert();
		} else {
			return null;
		}

	}
	
	/**
	 * 转换为国标字段
	 * 
	 * @param invoiceJson
	 * @return
	 */
	public JSONObject convert(JSONObject invoiceJson) {
		// The base version does not read its input and always returns a new empty JSONObject. Real
		// field mapping comes only from the subclasses that newInstance returns.
		return new JSONObject();
	}

}
