/*
 * Exposes the invoice-assistant plugin operations behind one open-API entry: doBusiness reads the
 * request method name and routes to a private handler, and unknown names get a localized failure.
 * Each handler creates a fresh FpzsPluginLocalService and parses the request parameter into a
 * JSONObject with the inherited getJSONObject. It then pulls out the fields that operation needs
 * and wraps the service's return value in ApiResult.success. The two WeChat push handlers and the
 * attachment-save and config handlers turn a KDException into a failed result; the other handlers
 * let exceptions reach the caller. No state is kept between calls.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService;
import kd.imc.rim.common.utils.ListUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * 发票助手-企业插件service openapi
 *
 */
public class FpzsPluginOpenApiImpl extends FpzsOpenApiService {

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        ApiResult retObj;
        // Switching on a String throws NullPointerException when getReqMethod returns null, so a
        // request without a method fails before reaching the default branch.
        switch (request.getReqMethod()) {
        case "dealWxPushInvoiceData":
            // 微信端推送发票数据处理
            retObj = dealWxPushInvoiceData(request);
            break;
        case "dealWxPushInvoiceDataWithFile":
            // 微信端推送发票数据处理
            retObj = dealWxPushInvoiceDataWithFile(request);
            break;
        case "saveAwsAttach":
            // 保存附件
            retObj = saveAwsAttach(request);
            break;
        case "getFpzsConfig":
            // 获取发票助手配置信息
            retObj = getFpzsConfig(request);
            break;
        case "getFpzsAttachList":
            // 获取发票助手附件信息
            retObj = getFpzsAttachList(request);
            break;
        case "afterCloseAttachUpload":
            // 上传完毕关闭页面
            retObj = afterCloseAttachUpload(request);
            break;
        case "loadAttachById":
            // 获取附件数据
            retObj = loadAttachById(request);
            break;
        case "getBillInvoiceIdAndAttachId":
            // 获取BILLINVOICE id 集合
            retObj = getBillInvoiceIdAndAttachId(request);
            break;
        case "getMainIdBySerialNo":
            // 获取BILLINVOICE id 集合
            retObj = getMainIdBySerialNo(request);
            break;
        default:
            retObj = ApiResult.fail(ResManager.loadKDString("参数错误", "ErrorType_3", "imc-rim-common"));
            break;
        }
        return retObj;
    }
    
    /**
     * 处理微信推送发票数据
     * 
     * @param request
     * @return
     */
    private ApiResult dealWxPushInvoiceData(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject param = getJSONObject(request.getReqParam());
        try {
            // The caller's businessParam is optional; an empty object is created so the
            // organization and user ids can still be attached.
            JSONObject businessParam = param.getJSONObject("businessParam");
            if (businessParam == null) {
                businessParam = new JSONObject();
            }
            // These put calls overwrite any org_id or operate user id the client sent, so the
            // service always sees the identity carried by the request itself.
            businessParam.put("org_id", request.getReqOrgId());
            businessParam.put(InvoiceSaveConstant.OPERATE_USER_ID, request.getReqUserId());
            // invoiceData and fids are passed through as raw arrays; either is null when the
            // client omits it.
            List<Long> list = localService.dealWxPushInvoiceData(param.getJSONArray("invoiceData"),
                    param.getJSONArray("fids"), businessParam);
            return ApiResult.success(list);
        } catch (KDException e) {
            return ApiResult.fail(e.getMessage());
        }
    }
    
    /**
     * 处理微信推送发票数据（含文件）
     * 
     * @param request
     * @return
     */
    private ApiResult dealWxPushInvoiceDataWithFile(FpzsServiceOpenApiRequest request) {
        FpzsPluginLocalService localService = new FpzsPluginLocalService();
        JSONObject param = getJSONObject(request.getReqParam());
        try {
            JSONObject businessParam = param.getJSONObject("businessParam");
            if (businessParam == null) {
                businessParam = new JSONObject();
            }
            // Same identity injection as the plain push handler; only the service call and its
            // JSONObject result differ.
            businessParam.put("org_id", request.getReqOrgId());
            businessParam.put(InvoiceSaveConstant.OPERATE_USER_ID, request.getReqUserId());
            JSONObject result =
                    localService.dealWxPushInvoiceDataWithFile(param.getJSONArray("invoiceData"), param.getJSONArray("fids"), businessParam);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.fail(e.getMessage());
        }
    }
    
    /**
     * 保存附件
     * 
     * @param request
     * @return
     */
	private ApiResult saveAwsAttach(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		JSONObject param = getJSONObject(request.getReqParam());
		try {
			// rimUser is read with getLong, so it is null when absent, and unlike the push
			// handlers no request organization or user is added here.
			List<Long> list = localService.saveAwsAttach(param.getJSONArray("attachmentDatas"), param.getLong("rimUser"));
			return ApiResult.success(list);
		} catch (KDException e) {
			return ApiResult.fail(e.getMessage());
		}
	}
    
	/**
	 * 获取发票助手配置信息
	 * 
	 * @param request
	 * @return Base64编码的配置JSON
	 */
	private ApiResult getFpzsConfig(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		try {
			// Configuration is looked up by the request organization, not by any value in
			// reqParam.
			JSONObject config = localService.getFpzsConfig(request.getReqOrgId());
			// The JSON text is Base64 encoded before being returned, so clients must decode it
			// before parsing.
			String retStr = Base64.encodeBase64String(config.toJSONString().getBytes());
			return ApiResult.success(retStr);
		} catch (KDException e) {
			return ApiResult.fail(e.getMessage());
		}
	}
	
	/**
	 * 获取发票助手附件列表
	 * @param request
	 * @return
	 */
	private ApiResult getFpzsAttachList(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		JSONObject obj = getJSONObject(request.getReqParam());
		JSONArray attachIds = obj.getJSONArray("attachIds");
		JSONArray existsInvoice =obj.getJSONArray("invoiceSerialNos");
		// invoiceSerialNos is optional; when it is absent an empty set is passed to the service.
		Set<String> existsInvoiceSerialNos=new HashSet<>(8);
		if(existsInvoice!=null) {
			for(int i=0;i<existsInvoice.size();i++) {
				existsInvoiceSerialNos.add(existsInvoice.getString(i));
			}
		}
		//根据附件ID查询
		JSONArray array = localService.getFpzsAttachList(ListUtils.parseLongList(attachIds), existsInvoiceSerialNos);
		return ApiResult.success(array);
	}
	
	/**
	 * 微信端上传完毕，关闭页面后调用
	 * @param request
	 * @return
	 */
	private ApiResult afterCloseAttachUpload(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		JSONObject obj = getJSONObject(request.getReqParam());
		// Has no exception handling, so a KDException here reaches the open-API caller instead of
		// becoming a failed ApiResult.
		JSONArray array = localService.afterCloseAttachUpload(obj.getJSONArray("uploadUrls"),obj.getJSONObject("customParam"),obj.getString("serialNo"));
		return ApiResult.success(array);
	}
	
	/**
	 * Reads attachId as a Long from the parameters and returns the service's JSONObject as the
	 * result data.
	 */
	private ApiResult loadAttachById(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		JSONObject obj = getJSONObject(request.getReqParam());
		JSONObject attach = localService.loadAttachById(obj.getLong("attachId"));
		return ApiResult.success(attach);
	}
	
	private ApiResult getBillInvoiceIdAndAttachId(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		JSONObject obj = getJSONObject(request.getReqParam());

		// Hands the whole parameter object to the service, so the service decides which keys it
		// reads.
		JSONObject result = localService.getBillInvoiceIdAndAttachId(obj);
		return ApiResult.success(result);
	}

	private ApiResult getMainIdBySerialNo(FpzsServiceOpenApiRequest request) {
		FpzsPluginLocalService localService = new FpzsPluginLocalService();
		JSONObject obj = getJSONObject(request.getReqParam());

		JSONArray serialNos = obj.getJSONArray("serialNos");

		// 根据serialNos查询对应的主表id
		List<Long> result = localService.getMainIdBySerialNo(ListUtils.parseList(serialNos, String.class));
		return ApiResult.success(result);
	}
	
}
