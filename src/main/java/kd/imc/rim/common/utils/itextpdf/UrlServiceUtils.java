/*
 * Builds the attachment preview and download URLs and decodes attachment streams for this module.
 * Paths that do not yet start with "http" go through the platform decode service and are then made
 * into full attachment URLs by UrlService. The resulting URL gets a "kdedcba" parameter built from
 * the session id and a timestamp, and then a kd_cs_ticket parameter built from the session's CSRF
 * token and the account id. The preview type is looked up from module config, then from the
 * platform file-server parameters, then from the older previewconfig parameter, and it decides
 * which extra keys the result maps carry. The stream methods decode input and treat a decoded
 * stream that reports 55 available bytes as a special case, which they answer with caller-supplied
 * bytes, with retries, or with an error.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds static helpers only; it extends UrlService and calls that class's static builders for full
 * attachment URLs, preview URLs and the domain context URL.
 */
public class UrlServiceUtils extends UrlService {

    private static final Log logger = LogFactory.getLog(UrlServiceUtils.class);

    /**
     * 获取附件预览的地址
     *
     * @param path     文件附件地址
     * @param fileType 文件类型
     * @return url-地址 previewType-预览类型 0-系统预览 1-金格/福昕预览 2-wps预览 3-onlyoffice预览;
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path, String fileType, String fileName) {
        return getAttachmentPreviewUrlAndType(path, fileType, fileName, false);
    }

    /**
     * 获取附件预览的地址
     *
     * @param path      文件附件地址
     * @param fileType  文件类型
     * @param isDownLoad 是否下载
     * @return url-地址 previewType-预览类型 0-系统预览 1-金格/福昕预览 2-wps预览 3-onlyoffice预览;
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path, String fileType, String fileName, boolean isDownLoad) {
        // The base map is built first, so for an empty path the caller still gets url,
        // downloadUrl, previewType and contextPath, but none of the file-type keys added below.
        Map<String, String> map = getAttachmentPreviewUrlAndType(path, isDownLoad);
        if (StringUtils.isEmpty(path)) {
            return map;
        }
        // The type is taken from the path when possible; only when that yields nothing is it
        // derived from the numeric or named type code and the file name.
        String fileType1 = FileUtils.getFileTypeByPath(path);
        if (StringUtils.isEmpty(fileType1)) {
            fileType1 = getFileTypeCode(fileType, fileName);
        }
        // 图片不使用onlyoffice预览
        if (FileUtils.isImage(fileType1)) {
            // Images are switched from type 3 back to system preview, and the customjs script
            // entry that getPreviewType added for type 3 is dropped with it.
            if ("3".equals(map.get("previewType"))) {
                map.put("previewType", "0");
                map.remove("customjs");
            }

        }
        logger.info("预览文件{},{},{},{}", path, fileType, fileName, fileType1);
        // 转码之后的文件类型
        map.put("fileType", fileType1);
        // The key is the MD5 hex of the raw path, so the same path always gets the same key;
        // fileName becomes "<key>.pdf" for a PDF, and "<key>." when no type could be found.
        map.put("fileKey", MD5.md5Hex(path));
        map.put("fileName", map.get("fileKey") + "." + map.get("fileType"));
        map.put("fileDocumentType", getDocumentType(fileType1));
        return map;
    }

    /**
     * 获取附件预览的地址
     *
     * @param path 文件附件地址
     * @return url-地址 previewType-预览类型
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path) {
        return getAttachmentPreviewUrlAndType(path, false);

    }

    public static Map<String, String> getAttachmentPreviewUrlAndType(String path, boolean isDownLoad) {
        // The map grows well past the initial capacity of 2 as keys are added below.
        Map<String, String> map = new HashMap<>(2);
        // 预览设置项
        String previewType = getPreviewType(map);
        // downloadUrl is always filled in, so in download mode url and downloadUrl come from two
        // separate calls, and the kdedcba timestamp in each can differ.
        String previewUrl = isDownLoad ? getDownloadUrl(path) : getPreviewUrl(path);
        map.put("url", previewUrl);
        map.put("downloadUrl", getDownloadUrl(path));
        map.put("previewType", previewType);
        // excel使用wps预览
        if ("0".equals(previewType) && isExcel(path)) {
            map.put("previewType", "2");
        }
        // 查询替换的url
        if (!"0".equals(map.get("previewType"))) {
            // 预览替换的地址
            String url = RimConfigUtils.getConfig("rim_fpzs", "preview_replaceurl");
            if (!StringUtils.isEmpty(url)) {
                map.put("replaceurl", url);
            }
            // 预览服务为wps
            if ("2".equals(previewType)) {
                // 预览域名
                String wpsDomain = RimConfigUtils.getConfig("rim_plugin_viewinvoice", "wps_domain");
                if (StringUtils.isNotEmpty(wpsDomain)) {
                    map.put("wpsDomain", wpsDomain);
                }
                // 预览APPID
                String wpsAppId = RimConfigUtils.getConfig("rim_plugin_viewinvoice", "wps_appid");
                if (StringUtils.isNotEmpty(wpsAppId)) {
                    map.put("wpsAppId", wpsAppId);
                }
                // 预览tokentype
                String wpsTokenType = RimConfigUtils.getConfig("rim_plugin_viewinvoice", "wps_tokentype");
                if (StringUtils.isNotEmpty(wpsTokenType)) {
                    map.put("wpsTokenType", wpsTokenType);
                }
                // 预览accountId
                map.put("accountId", RequestContext.get().getAccountId());
            }
        }
        // contextPath
        map.put("contextPath", RequestContext.get().getClientFullContextPath());

        logger.info("附件预览地址{}", map);
        return map;
    }

    /**
     * excel预览处理
     * 
     * @param path
     * @return
     */
    private static boolean isExcel(String path) {
        // Null is never Excel; the check is on the suffix alone, so both "a.xls" and "a.xlsx"
        // match.
        if (path == null) {
            return false;
        }
        if (path.endsWith("xls") || path.endsWith("xlsx")) {
            return true;
        }
        // A path that contains a dot but does not end in xls or xlsx is settled here without a
        // lookup; only dotless paths are resolved through FileUtils.getRealPath.
        if (path.contains(".")) {
            return false;
        }
        String realPath = FileUtils.getRealPath(path);
        return realPath.endsWith("xls") || realPath.endsWith("xlsx");
    }

    /**
     * 替换地址的域名
     * 
     * @param path
     * @param baseUrl
     * @return
     */
    public static String getDownloadUrl(String path, String baseUrl) {
        // Builds the download URL and then swaps its domain context prefix for baseUrl; when
        // baseUrl is empty the URL is left as it is.
        String newPath = getDownloadUrl(path);
        return replacePath(newPath, baseUrl);
    }

    /**
     * 获取下载地址
     *
     * @param path 文件路径
     * @return 结果
     */
    public static String getDownloadUrl(String path) {
        String returnUrl;
        // A null or empty path is returned as given, with no token or ticket.
        if (StringUtils.isNotEmpty(path)) {
            String token = RequestContext.get().getGlobalSessionId();
            // 地址已经解密
            if (path.startsWith("http")) {
                return getCsPath(encryptAcessToken(path, token));
            }
            // 地址解密
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            // 在此判断一次
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(encryptAcessToken(arfterDecodePath, token));
            }
            // 拼接完整地址
            returnUrl = UrlService.getAttachmentFullUrl(arfterDecodePath);
            // The token is appended before the ticket, and each step picks "?" or "&" depending on
            // whether the URL already has a query.
            return getCsPath(encryptAcessToken(returnUrl, token));
        } else {
            return path;
        }
    }

    /**
     * 替换地址的域名
     * 
     * @param path
     * @param baseUrl
     * @return
     */
    public static String replacePath(String path, String baseUrl) {
        // Returns the path unchanged when either argument is empty or when the path does not begin
        // with the domain context URL. Note that String.replace swaps every occurrence of the
        // context, not only the prefix.
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(baseUrl)) {
            return path;
        }

        String context = UrlService.getDomainContextUrl();
        if (path.startsWith(context)) {
            return path.replace(context, baseUrl);
        }
        return path;
    }

    /**
     * 替换地址的域名
     * 
     * @param path
     * @param baseUrl
     * @return
     */
    public static String getPreviewUrl(String path, String baseUrl) {
        // Same flow as the download variant, but it starts from the platform preview URL.
        String newPath = getPreviewUrl(path);
        return replacePath(newPath, baseUrl);
    }

    /**
     * 获取预览地址
     *
     * @param path 文件路径
     * @return 结果
     */
    private static String getPreviewUrl(String path) {
        // Mirrors getDownloadUrl step for step, except that relative paths go through
        // UrlService.getAttachmentPreviewUrl instead of getAttachmentFullUrl.
        String returnUrl;
        if (StringUtils.isNotEmpty(path)) {
            String token = RequestContext.get().getGlobalSessionId();
            // 地址已经解密
            if (path.startsWith("http")) {
                return getCsPath(encryptAcessToken(path, token));
            }
            // 地址解密
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            // 在此判断一次
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(encryptAcessToken(arfterDecodePath, token));
            }
            // 拼接完整地址
            returnUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
            return getCsPath(encryptAcessToken(returnUrl, token));
        } else {
            return path;
        }
    }

    /**
     * 获取预览地址
     *
     * @param path 文件附件地址
     * @return 结果
     */
    public static String getAttachmentPreviewUrl(String path) {
        // Unlike getPreviewUrl, http paths here get only the CSRF ticket and no kdedcba token.
        // Decoded relative paths are routed by preview type: type 0 uses the default handling, and
        // every other type asks the preview endpoint for a converted URL.
        String returnUrl;
        logger.info("解密前的地址：" + path);
        if (StringUtils.isNotEmpty(path)) {
            // 地址已经解密
            if (path.startsWith("http")) {
                return getCsPath(path);
            }
            // 地址解密
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            // 打印解密后的地址
            logger.info("解密后的地址：" + arfterDecodePath);

            // 在此判断一次
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(arfterDecodePath);
            }

            // Called without a map, so no customjs entry is produced here.
            String previewType = getPreviewType();
            if ("0".equals(previewType)) {
                returnUrl = getPreviewUrlDefault(path, arfterDecodePath);
            } else {
                returnUrl = getPreviewUrlOther(path, arfterDecodePath);
            }
        } else {
            return path;
        }
        return returnUrl;
    }

    private static String getPreviewUrlDefault(String path, String arfterDecodePath) {
        // 拼接完整地址
        String returnUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
        // excel预览地址处理
        String realPath = returnUrl;
        // A dotless path has no visible extension, so its real path is looked up; if that lookup
        // returns empty, the built preview URL is used for the extension check.
        if (!path.contains(".")) {
            realPath = FileUtils.getRealPath(path);
            logger.info("附件的真实地址为：{}", realPath);
            if (StringUtils.isEmpty(realPath)) {
                realPath = returnUrl;
            }
        }
        // excel结尾的地址需要进行转换
        if (!realPath.endsWith("xls") && !realPath.endsWith("xlsx")) {
            return getCsPath(returnUrl);
        }
        String token = RequestContext.get().getGlobalSessionId();
        try {
            // For Excel, the tokenised and ticketed preview URL is fetched, and its response body
            // is read as UTF-8 JSON.
            String url = getCsPath(encryptAcessToken(returnUrl, token));
            logger.info("excel预览地址1:{}", url);
            Pair<String, byte[]> pair = FileUtils.getFileContent(url, Boolean.FALSE);
            // The assert only runs when JVM assertions are enabled; without it, a null pair fails
            // at getRight, and the catch below turns that failure into the business exception.
            assert pair != null;
            String returnUrlStr = new String(pair.getRight(), StandardCharsets.UTF_8);
            // 符合规则
            if (StringUtils.isNotEmpty(returnUrlStr)) {
                logger.info("excel预览地址{}", returnUrlStr);
                JSONObject returnUrlJson = JSONObject.parseObject(returnUrlStr);
                returnUrl = returnUrlJson.getString("url");
            }
            return returnUrl;
        } catch (Exception e) {
            // Any failure in fetching or parsing is logged with its cause and rethrown as a
            // localized KDBizException.
            logger.info("excel获取转换地址失败",e);
            throw new KDBizException(
                    ResManager.loadKDString("excel地址转换失败，无法预览，请检查域名是否准确", "UrlServiceUtils_0", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * 预览地址和其他地址的处理
     *
     * @param path
     * @param arfterDecodePath
     * @return
     */
    private static String getPreviewUrlOther(String path, String arfterDecodePath) {
        // Follows the same fetch-and-parse steps as the Excel branch, but for every file with no
        // extension check; the elapsed milliseconds are logged with the response.
        long start = System.currentTimeMillis();
        // 拼接完整地址
        String returnUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
        String token = RequestContext.get().getGlobalSessionId();
        try {
            String url = getCsPath(encryptAcessToken(returnUrl, token));
            logger.info("附件预览地址1:{}", url);
            Pair<String, byte[]> pair = FileUtils.getFileContent(url, Boolean.FALSE);
            assert pair != null;
            String returnUrlStr = new String(pair.getRight(), StandardCharsets.UTF_8);
            // 符合规则
            if (StringUtils.isNotEmpty(returnUrlStr)) {
                logger.info("附件预览地址{},{}", System.currentTimeMillis() - start, returnUrlStr);
                JSONObject returnUrlJson = JSONObject.parseObject(returnUrlStr);
                returnUrl = returnUrlJson.getString("url");
            }
            return returnUrl;
        } catch (Exception e) {
            logger.info("附件获取转换地址失败",e);
            throw new KDBizException(
                    ResManager.loadKDString("excel地址转换失败，无法预览，请检查域名是否准确", "UrlServiceUtils_0", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * 防伪token拼接地址
     *
     * @param url
     * @param accessToken
     * @return
     */
    private static String encryptAcessToken(String url, String accessToken) {
        try {
            if (url.indexOf("kdedcba=") > 0) {
                return url;
            }
            String value = accessToken + "~~" + System.currentTimeMillis();
            Base64.Encoder encoder = Base64.getEncoder();
            String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
            String flag = "&";
            if (url != null && url.indexOf('?') == -1) {
                flag = "?";
            }
            url = url + flag + "kdedcba=" + URLEncoder.encode(encodeValue, "UTF-8");
            return url;
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * A null stream is passed through as given. If available() throws IOException, the original
     * stream is returned instead of the decoded one.
     */
    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream) {
        try {
            if (fileInputStream == null) {
                return fileInputStream;
            }
            // available() is only an estimate of the readable bytes and is used here for logging.
            logger.info("解密前的流文件：" + fileInputStream.available());
            InputStream decodedStream = null;
            decodedStream = DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
            logger.info("解密后的流文件：" + decodedStream.available());
            return decodedStream;
        } catch (IOException e) {
            logger.error("获取流文件大小失败", e);
            return fileInputStream;
        }
    }

    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream, byte[] fileByte) {
        // With a null url, the retry path is disabled, so a 55-byte result without fileByte ends
        // in the exception.
        return getAttachmentDecodedStream(null, fileInputStream, fileByte);
    }

    public static InputStream getAttachmentDecodedStream(String url, InputStream fileInputStream, byte[] fileByte) {
        // Defaults to 2 retries spaced 1000 ms apart.
        return getAttachmentDecodedStream(url, fileInputStream, fileByte, 2, 1000);
    }

    public static InputStream getAttachmentDecodedStream(String url, InputStream fileInputStream, byte[] fileByte,
        int retryTimes, int intervalMillSecond) {
        // A decoded stream reporting exactly this many available bytes is handled by the special
        // branches below.
        int specialFileBytes = 55;
        // Retries need both a non-empty url to re-read from and the filebyte config set to "1".
        boolean isRetry = StringUtils.isNotEmpty(url) && isMultiInstanceServer();
        // Negative values are clamped to 0; for example, retryTimes -1 skips the loop and goes
        // straight to the exception.
        retryTimes = Math.max(retryTimes, 0);
        intervalMillSecond = Math.max(intervalMillSecond, 0);
        try {
            String fileFlag = RimConfigUtils.getConfig("rim_recog_check", "filebyte");
            if (fileInputStream != null) {
                logger.info("解密前的流文件：" + fileInputStream.available());
                InputStream decodedStream = null;
                decodedStream = DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
                logger.info("解密后的流文件：" + decodedStream.available());
                // 使用转用文件
                if ((decodedStream.available() == specialFileBytes || "1".equals(fileFlag)) && fileByte != null) {
                    logger.info("转用文件字节获取流：" + decodedStream.available());
                    return new ByteArrayInputStream(fileByte);
                } else if (decodedStream.available() == specialFileBytes) {
                    // 文件流，多实例重试
                    if (isRetry) {
                        // Each attempt sleeps first and then re-reads the file by url from the
                        // attachment file service. An interrupted sleep is logged and the attempt
                        // still runs.
                        for (int i = 0; i < retryTimes; i++) {
                            try {
                                Thread.sleep(intervalMillSecond);
                            } catch (InterruptedException e) {
                                logger.error("休眠异常：", e);
                            }
                            try (
                                    InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                                decodedStream = DecodeFileFactory.getDecodeService().getDecodeFileStream(inputStream);
                                logger.info("解密后的流文件：" + decodedStream.available());
                                // The first decoded stream whose size is not 55 is returned at
                                // once.
                                if (decodedStream.available() != specialFileBytes) {
                                    return decodedStream;
                                }
                            }
                        }
                    }
                    // Reached when the retries are used up or retrying is not allowed, so a
                    // 55-byte stream is never returned.
                    throw new KDBizException(ResManager.loadKDString("文件服务器多实例，请联系管理员调整文件流配置。", "UrlServiceUtils_1",
                        "imc-rim-common", new Object[0]));
                }
                return decodedStream;
            } else {
                return fileInputStream;
            }
        } catch (IOException e) {
            // An IOException from available() or from the file service gives back the original
            // input stream.
            logger.error("获取流文件大小失败", e);
            return fileInputStream;
        }
    }

    /**
     * Returns true only when the rim_recog_check/filebyte config equals "1"; the same flag also
     * forces fileByte use above.
     */
    private static boolean isMultiInstanceServer() {// 是否是多实例服务器
        String configType = "rim_recog_check";
        String configKey = "filebyte";
        String fileByte = RimConfigUtils.getConfig(configType, configKey);
        return StringUtils.isNotEmpty(fileByte) && "1".equals(fileByte);
    }

    public static String getCsPath(String path) {
        // 防伪拼接ticket字段
        if (StringUtils.isNotEmpty(path) && !path.contains("kd_cs_ticket")) {
            String csTicketSuffix = getCsTicketSuffix();
            if (path.contains("?")) {
                path = path + "&" + csTicketSuffix;
            } else {
                path = path + "?" + csTicketSuffix;
            }
            return path;
        }
        return path;
    }

    public static String getCsTicketSuffix() {
        // The ticket is empty when there is no session id or the session holds no kdCsrfToken
        // attribute.
        String kdCsTicket = getCsrfToken(RequestContext.get().getGlobalSessionId());
        String kdCsTicketSuffix = "kd_cs_ticket=" + kdCsTicket;
        // 租户ID
        String accountId = RequestContext.get().getAccountId();
        // accountId is appended only when it is not blank.
        if (StringUtils.isNotBlank(accountId)) {
            kdCsTicketSuffix += "&accountId=" + accountId;
        }
        return kdCsTicketSuffix;
    }

    public static String getCsrfToken(String sessionId) {
        String tkey = "kdCsrfToken";
        String returnValue = "";
        // 登陆session有值的情况
        if (StringUtils.isNotEmpty(sessionId)) {
            // Reads only the kdCsrfToken attribute from the session store; a null or empty map
            // leaves the result as "".
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] {tkey});
            if (sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get(tkey);
            }
        }
        return returnValue;
    }

    /**
     * 获取预览服务 0-系统预览 1-金格/福昕预览 2-wps预览 3-onlyoffice预览
     *
     * @return
     */
    public static String getPreviewType(Map<String, String> map) {
        // Starts from "0" and is returned as "0" when every lookup below yields nothing or fails.
        String previewtype = "0";
        // 差异化走配置，获取不到值获取标准值
        try {
            // A non-empty module config value wins and is returned unchecked, even if it is not
            // one of 0 to 3.
            String type = RimConfigUtils.getConfig("rim_file_show", "previewtype");
            if (StringUtils.isNotEmpty(type)) {
                return type;
            }
            // 只新增对onlyoffice预览地址的处理
            try {
                // The platform method is looked up by reflection, so its absence, or a failure of
                // newInstance or invoke, is caught as Throwable and falls through to the
                // previewconfig lookup.
                Method method = SystemParamServiceHelper.class.getMethod("loadPublicParametersFromCache", String.class);
                Map<String, Object> setting = (Map<String, Object>)method.invoke(SystemParamServiceHelper.class.newInstance(), "bos_fileserverconfig");
                if (!ObjectUtils.isEmpty(setting)) {
                    // 预览服务
                    String preview = (String)setting.get("previewbuttongroup");
                    if (StringUtils.isNotBlank(preview)) {
                        // onlyoffice访问地址
                        if (map != null && "3".equals(preview)) {
                            String onlyofficeserviceaddress = (String)setting.get("onlyofficeserviceaddress1");
                            if (StringUtils.isEmpty(onlyofficeserviceaddress)) {
                                onlyofficeserviceaddress = (String)setting.get("onlyofficeserviceaddress2");
                            }
                            if (StringUtils.isNotEmpty(onlyofficeserviceaddress)) {
                                map.put("customjs", onlyofficeserviceaddress + "/web-apps/apps/api/documents/api.js");
                                return preview;
                            }
                        }
                        return preview;
                    }
                }
            } catch (Throwable e) {
                logger.info("获取6.0预览类型错误" + e.getMessage());
            }
            Object setStr = SystemParamServiceHelper.loadPublicParameterFromCache("previewconfig");
            // 0-系统预览 1-金格/福昕预览 2-wps预览
            if (!ObjectUtils.isEmpty(setStr)) {
                // Only the values "1" and "2" in the older previewconfig JSON change the result;
                // anything else keeps "0".
                Map<String, Object> setting = SerializationUtils.fromJsonString(setStr.toString(),Map.class);
                if ("1".equals(setting.get("previewtype"))) {
                    previewtype = "1";
                }
                if ("2".equals(setting.get("previewtype"))) {
                    previewtype = "2";
                }
            }
        } catch (Exception e) {
            // A failure here, for example while parsing the previewconfig JSON, leaves previewtype
            // at the value it already had, which is "0".
            logger.info("获取预览类型错误" + e.getMessage());
        }
        return previewtype;
    }

    public static String getPreviewType() {
        return getPreviewType(null);
    }

    /**
     * 获取本地图片全地址
     * 
     * @param path
     * @param baseUrl
     * @return
     */
    public static String getLoaclIconFullUrl(String path, String baseUrl) {
        // Builds the domain-based icon URL and then swaps its domain prefix for baseUrl when
        // baseUrl is given.
        String url = getLoaclIconFullUrl(path);
        return replacePath(url, baseUrl);
    }

    /**
     * 获取本地图片全地址
     *
     * @param path 文件相对地址
     * @return 文件全地址
     */
    public static String getLoaclIconFullUrl(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // 文件全路径
        String domianUrl = UrlService.getDomainContextUrl();
        // Only one leading slash is stripped: "/icons/a.png" with domain D gives "D/icons/a.png",
        // while "//x" gives "D//x".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        path = domianUrl + '/' + path;

        return path;
    }

    public static String getFileFullUrl(String iconImage) {
        // With a null base URL, replacePath returns the built URL unchanged.
        return getFileFullUrl(iconImage, null);
    }

    /**
     * 获取附件的全地址
     *
     * @param iconImage 文件地址
     * @return 全地址
     */
    public static String getFileFullUrl(String iconImage, String baseurl) {
        // A blank address is returned as given. Local icons are prefixed with the domain, and
        // every other address is treated as an attachment and becomes a tokenised download URL.
        if (!StringUtils.isBlank(iconImage)) {
            // 文件在本地
            if (AttachConstant.isLocalIcon(iconImage)) {
                iconImage = getLoaclIconFullUrl(iconImage, baseurl);
            } else {
                iconImage = getDownloadUrl(iconImage, baseurl);
            }
        }
        return iconImage;
    }

    /**
     * 获取文件类型的参数
     *
     * @param fileTypeCode
     * @param fileName
     * @return
     */
    private static String getFileTypeCode(String fileTypeCode, String fileName) {

        // Returns "" when both inputs are empty. When the name yields an extension, that extension
        // is returned lowercased. Otherwise numeric or named codes map in order: "1" or pdf to
        // pdf, "2" to jpg, "4" or ofd to ofd, "8" or txt to txt, "9" or xml to xml, and "10" or
        // zip to zip. For example, code "4" with a name that has no extension gives "ofd", and
        // unknown codes give "".
        if (StringUtils.isEmpty(fileTypeCode) && StringUtils.isEmpty(fileName)) {
            return "";
        }
        String type = FileUtils.getFileType(fileName);
        if (!StringUtils.isEmpty(type)) {
            return StringUtils.lowerCase(type);
        }
        if ("1".equals(fileTypeCode) || "pdf".equalsIgnoreCase(fileTypeCode)) {
            return "pdf";
        }
        if ("2".equals(fileTypeCode) || FileUtils.isImage(type)) {
            return "jpg";
        }
        if ("4".equals(fileTypeCode) || "ofd".equalsIgnoreCase(fileTypeCode)) {
            return "ofd";
        }
        if ("8".equals(fileTypeCode) || "txt".equalsIgnoreCase(fileTypeCode)) {
            return "txt";
        }
        if ("9".equals(fileTypeCode) || "xml".equalsIgnoreCase(fileTypeCode)) {
            return "xml";
        }
        if ("10".equals(fileTypeCode) || "zip".equalsIgnoreCase(fileTypeCode)) {
            return "zip";
        }
        return "";
    }

    private static String getDocumentType(String type) {
        // Maps an extension to the category word, cell or slide, with the lists checked in order,
        // so "xml" appears in two lists but returns "word". Types in no list come back unchanged,
        // so "jpg" stays "jpg" and null stays null.
        if ("doc".equals(type) || "docm".equals(type) || "docx".equals(type) || "dot".equals(type) || "dotm".equals(type)
                || "dotx".equals(type) || "epub".equals(type) || "fb2".equals(type) || "fodt".equals(type)
                || "htm".equals(type) || "html".equals(type) || "mht".equals(type) || "mhtml".equals(type)
                || "odt".equals(type) || "ott".equals(type) || "rtf".equals(type) || "stw".equals(type)
                || "sxw".equals(type) || "txt".equals(type) || "wps".equals(type) || "wpt".equals(type)
                || "xml".equals(type) || "pdf".equals(type)) {
            return "word";
        }
        if ("csv".equals(type) || "et".equals(type) || "ett".equals(type) || "fods".equals(type) || "ods".equals(type)
                || "ots".equals(type) || "sxc".equals(type) || "xls".equals(type) || "xlsb".equals(type)
                || "xlsm".equals(type) || "xlsx".equals(type) || "xlt".equals(type) || "xltm".equals(type)
                || "xltx".equals(type) || "xml".equals(type)) {
            return "cell";
        }
        if ("doc".equals(type) || "docx".equals(type)) {
            return "word";
        }
        if ("dps".equals(type) || "dpt".equals(type) || "fodp".equals(type) || "odp".equals(type) || "otp".equals(type)
                || "pot".equals(type) || "potm".equals(type) || "potx".equals(type) || "pps".equals(type)
                || "ppsm".equals(type) || "ppsx".equals(type) || "ppt".equals(type) || "pptm".equals(type)
                || "pptx".equals(type) || "sxi".equals(type)) {
            return "slide";
        }
        return type;
    }

}
