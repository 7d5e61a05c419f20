/*
 * Takes a PDF attachment and decides whether it already holds readable invoice data or must be
 * rendered into one JPEG per page for image recognition, and reports the outcome in a
 * FormFileEntity. extractpdf drives the flow: it reads the decoded bytes and checks a one-hour
 * cache keyed by their SHA-256. It then enforces a configured page limit, runs analysis on the
 * digital invoice content and inspects second-page text for list features. Finally it either
 * returns the parsed invoices or calls splitPdfToImages to upload page images as sub-files.
 * Settings are read on every call from the rim_fpzs, rim_recog_check and rim_pdf_split configs.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.pdfanalysis.PdfUtil;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

public class ItextPdfUtils {

    private static Log logger = LogFactory.getLog(ItextPdfUtils.class);

    /**
     * Timestamp fixed once when the class loads, so every log line from this JVM carries the same
     * value; it is only used to tag log output.
     */
    private static String id = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");

    /**
     * Returns an entity with success false and an empty message when the decoded stream is empty,
     * null when the PDF has zero pages, and throws MsgException 0300 when the page limit is
     * exceeded; any other exception yields an entity carrying only type, name and URL.
     */
    public static FormFileEntity extractpdf(String fileUrl, String fileName, byte[] fileByte) throws IOException {
        logger.info("pdf处理{},{}", id, fileName);

        FormFileEntity formFileEntity = new FormFileEntity(fileUrl, fileName);
        formFileEntity.setFileByte(fileByte);
        // The attachment stream is passed through the decoding helper together with fileByte; the
        // try-with-resources below closes whichever stream that returns.
        InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileUrl,
                FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl), fileByte);
        try (InputStream tempFileInputStream = fileInputStream) {
            byte[] streamByte = FileUtils.getByte(tempFileInputStream);
            if (streamByte == null || streamByte.length == 0) {
                formFileEntity.setSuccess(false);
                formFileEntity.setMessage("");
                return formFileEntity;
            }
            // 命中缓存的拆分结果直接返回
            String fileHash = FileConvertUtils.getSHA256(streamByte);
            FormFileEntity cacheResult = getSplitResultCache(fileHash);
            if (cacheResult != null) {
                // Recomputed on a cache hit because it depends on the sign_type config, which may
                // change while the cached entry lives.
                setOriginalStateDefault(streamByte, cacheResult);
                return cacheResult;
            }
            formFileEntity.setFileHash(fileHash);
            formFileEntity.setFileSize(streamByte.length);

            try (PDDocument document = PDDocument.load(streamByte)) {
                long start = System.currentTimeMillis();
                int numberOfPages = document.getNumberOfPages();
                if (numberOfPages == 0) {
                    // Callers must handle a null result here, unlike every other exit.
                    return null;
                }
                // ①.pdf页数限制
                int maxPdfPage = 50;
                String maxPdfPageStr = ImcConfigUtil.getValue("rim_fpzs", "maxpdfpage");
                if (StringUtils.isNotBlank(maxPdfPageStr)) {
                    maxPdfPage = Integer.parseInt(maxPdfPageStr);
                }
                if (numberOfPages > maxPdfPage) {
                    throw new MsgException("0300",
                            String.format(ResManager.loadKDString("解析失败,多页pdf超过%1$s页。", "ItextPdfUtils_0", "imc-rim-common", new Object[0]), maxPdfPage));
                }

                int length = streamByte.length;
                JSONArray invoice = null;
                boolean signatureFlag = false;

                // 大于20M的pdf不进行解析
                if (length < 20971520) {

                    // ②.税控验真
                    boolean isMore = false;
                    if (numberOfPages > 1) {
                        isMore = true;
                    }
                    // Multi-page files are always analysed; single-page ones only when
                    // rim_pdf_split/analysis is not "0", so an unset value also enables it.
                    if (numberOfPages > 1 || isAnalysis()) {
                        invoice = analysis(streamByte, isMore);
                    }

                    if (invoice != null && invoice.size() > 0) {
                        // Only the first entry's type is checked; e.g. one non-electronic invoice
                        // gives true, while two invoices give false but still take the
                        // parsed-invoice path because the list is non-empty.
                        Long invoiceType = invoice.getJSONObject(0).getLong("invoiceType");
                        // 仅解析一张，且为非电子发票认为自身已是一张
                        signatureFlag = (invoice.size() == 1) && !InputInvoiceTypeEnum.isEleInvoice(invoiceType);
                    } else if (numberOfPages == 1) {
                        // A one-page file where analysis found nothing or was skipped is treated
                        // as self-contained without reading its text.
                        signatureFlag = true;
                    } else if (numberOfPages > 1) {
                        // ③.内容特征抽取
                        PDFTextStripper stripper = new PDFTextStripper();
                        // PDFTextStripper pages are 1-based, so only the second page is read; "清单"
                        // must sit at index 2 or later and the other keywords past index 0, so a
                        // match at the very start does not count.
                        stripper.setStartPage(2);
                        stripper.setEndPage(2);
                        String textFromPage = stripper.getText(document);
                        if (textFromPage.indexOf("清单") > 1) {
                            signatureFlag = true;
                        } else if (textFromPage.indexOf("所属增值税") > 0 && textFromPage.indexOf("发票代码") > 0 && textFromPage.indexOf("页") > 0
                                && textFromPage.indexOf("第") > 0 && textFromPage.indexOf("者提") > 0) {
                            signatureFlag = true;
                        } else {
                            // Kept only when no list feature matched; the parsed-invoice path
                            // below clears it again.
                            formFileEntity.setSecondPageText(textFromPage);
                        }
                    }
                }

                // Set before branching so both the split and parsed results, and their cached
                // copies, carry the flag.
                setOriginalStateDefault(streamByte, formFileEntity);

                // ④.切割发票
                // 不是增值税发票，pdf切图后提交识别
                if (!signatureFlag && (invoice == null || invoice.isEmpty())) {
                    formFileEntity.setFileType("pdf");
                    formFileEntity.setSignatureFlag(false);
                    String pdfToRecognition = ImcConfigUtil.getValue("rim_fpzs", "pdfToRecognition");
                    // The unsplit, uncached return for pdfToRecognition "1" sits inside this try,
                    // so it happens only if reading page 1 text succeeds; a failure falls through
                    // to splitting.
                    try {
                        String textFromPage = getTextFromPagebyte(streamByte);
                        logger.info("textFromPage:{}", textFromPage);
                        if ("1".equals(pdfToRecognition)) {
                            formFileEntity.setFileType("pdf");
                            formFileEntity.setFileName(fileName);
                            formFileEntity.setFileUrl(fileUrl);
                            logger.info("直接丢去识别{}", fileUrl);
                            return formFileEntity;
                        }
                    } catch (Throwable th) {
                        logger.info("获取pdf文字异常", th);
                    }
                    splitPdfToImages(document, numberOfPages, fileName, formFileEntity);
                    logger.info("pdf切割与提取图片{}页,{}kb,耗时{}", numberOfPages, length / 1024, System.currentTimeMillis() - start);
                    cacheSplitResult(fileHash, formFileEntity);
                    return formFileEntity;
                }

                formFileEntity.setFileType("pdf");
                formFileEntity.setInvoiceInfo(invoice);
                formFileEntity.setSignatureFlag(signatureFlag);
                formFileEntity.setSuccess(true);
                formFileEntity.setSecondPageText(null);
                // 如果是多页生成子项
                if (invoice != null && invoice.size() > 1) {
                    splitPdfToImages(document, numberOfPages, fileName, formFileEntity);
                }
                logger.info("pdf文件处理{}页,{}kb,耗时{}", numberOfPages, length / 1024, System.currentTimeMillis() - start);
                cacheSplitResult(fileHash, formFileEntity);
                return formFileEntity;
            } catch (MsgException e) {
                // Rethrown so the page-limit error reaches the caller instead of being swallowed
                // by the generic catch.
                throw e;
            } catch (Exception e) {
                // Nothing is cached on this path, so a later upload of the same bytes is processed
                // again.
                formFileEntity.setFileType("pdf");
                formFileEntity.setFileName(fileName);
                formFileEntity.setFileUrl(fileUrl);
                logger.error("校验源文件异常异常:" + e.getMessage(), e);
                return formFileEntity;
            }
        }
    }


    /**
     * 将pdf切分为一页一图
     */
    private static void splitPdfToImages(PDDocument document, int numberOfPages, String fileName,
            FormFileEntity formFileEntity) throws IOException {
        // Each page is rendered, encoded and uploaded in turn, and sub-entities are appended in
        // page order; pageIndex is 0-based, so "a.pdf" yields "a_0.jpg", "a_1.jpg", and fileName
        // is expected to contain a dot.
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        float dpi = getSplitPdfDpi();
        for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
            BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
            String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + pageIndex + ".jpg";
            try (ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
                ImageIO.write(bufferedImage, "jpg", imageOs);
                String subUrl = FileConvertUtils.upload(imageOs.toByteArray(), "jpg");
                FormFileEntity subformFileEntity = new FormFileEntity(subUrl, imageName);
                subformFileEntity.setFileType("jpg");
                subformFileEntity.setSignatureFlag(false);
                formFileEntity.addSubFile(subformFileEntity);

            }
        }
    }

    /**
     * sign_type为1时，能读取到pdf文字则原件状态默认为1
     */
    private static void setOriginalStateDefault(byte[] streamByte, FormFileEntity formFileEntity) throws IOException {

        // With sign_type "1" the flag becomes "1" when page 1 yields non-empty text and is left
        // unchanged when the text is empty; any other sign_type, or a failing config read, sets
        // "".
        try {
            String signType = RimConfigUtils.getConfig("rim_recog_check", "sign_type");
            logger.info("signType:{}", signType);
            if ("1".equals(signType)) {
                try {
                    String textFromPage = getTextFromPagebyte(streamByte);
                    logger.info("textFromPage:{}", textFromPage);
                    if (!StringUtils.isEmpty(textFromPage)) {
                        formFileEntity.setOriginalStateDefault("1");
                    }
                } catch (Throwable th) {
                    // 读取文字异常时默认置为1
                    formFileEntity.setOriginalStateDefault("1");
                }
            } else {
                formFileEntity.setOriginalStateDefault("");
            }
        } catch (Exception e) {
            formFileEntity.setOriginalStateDefault("");
        }

    }

    /**
     * Reads only page 1 (1-based) with the lowagie reader, separately from the PDFBox document.
     */
    private static String getTextFromPagebyte(byte[] streamByte) throws IOException {
        PdfReader reader = new PdfReader(streamByte);

        PdfTextExtractor pdfTextExtractor = new PdfTextExtractor(reader);
        return pdfTextExtractor.getTextFromPage(1);
    }

    public static JSONArray analysis(byte[] fileStreamByte, boolean more) {
        long start = System.currentTimeMillis();
        // Each parsed invoice is normalised by fixInvoiceInfo, given a pageNo from its first
        // pageNumbers entry when it has none, and has its type mapped; an empty array is returned
        // when nothing is found, which extractpdf treats like null.
        JSONArray pdfInvoices = PdfUtil.getAllDigitalVatInvoiceByPages(fileStreamByte);
        logger.info("pdf解析结果耗时{}：{}", System.currentTimeMillis() - start, pdfInvoices);

        JSONArray invoice = new JSONArray();
        for (Object pdfInvoice : pdfInvoices) {
            // The round trip through a JSON string turns whatever object the parser returns into a
            // mutable JSONObject.
            JSONObject rawObject = JSONObject.parseObject(JSON.toJSONString(pdfInvoice));
            JSONArray pageNumbers = rawObject.getJSONArray("pageNumbers");
            JSONObject jsonObject = PdfAnalysisService.fixInvoiceInfo(rawObject);
            if (pageNumbers != null && !pageNumbers.isEmpty() && jsonObject.getString("pageNo") == null) {
                jsonObject.put("pageNo", pageNumbers.getIntValue(0));
            }
            invoice.add(putInvoiceType(jsonObject));
        }
        return invoice;
    }

    /**
     * 将解析结果中的发票类型转换为系统发票类型
     */
    private static JSONObject putInvoiceType(JSONObject invoice) {

        if (invoice != null) {
            // Overwrites the parser's string type with the system's Long code, which extractpdf
            // later passes to isEleInvoice.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            invoice.put("invoiceType", invoiceType);
        }
        return invoice;

    }

    public static float getSplitPdfDpi() {
        String dipStr = RimConfigUtils.getConfig("rim_pdf_split", "dpi");
        // Configured values are clamped: "450" gives 300, "150" gives 150, and "0.5", "1" or an
        // unset value give the 100 default.
        if (!StringUtils.isEmpty(dipStr)) {
            float dpi = BigDecimalUtil.transDecimal(dipStr).floatValue();
            if (dpi >= 300f) {
                return 300f;
            }
            if (dpi > 1) {
                return dpi;
            }
        }
        return 100f;
    }

    private static boolean isAnalysis() {
        String dipStr = RimConfigUtils.getConfig("rim_pdf_split", "analysis");
        // Analysis is disabled only by the exact string "0"; null or any other value enables it.
        return !"0".equals(dipStr);
    }

    public static void cacheSplitResult(String hash, FormFileEntity entity) {
        // Stored for 3600 seconds under the "split_" prefix that getSplitResultCache reads back,
        // as a JSON string of the whole entity including sub-files.
        CacheHelper.put("split_" + hash, SerializationUtils.toJsonString(entity), 60 * 60);
    }

    public static FormFileEntity getSplitResultCache(String hash) {
        String cacheKey = "split_" + hash;
        String cache = CacheHelper.get(cacheKey);
        // An absent or empty cache string counts as a miss and returns null, which sends
        // extractpdf on to full processing.
        if (!StringUtils.isEmpty(cache)) {
            logger.info("文件缓存key:{}", cacheKey);
            return (FormFileEntity) SerializationUtils.fromJsonString(cache, FormFileEntity.class);
        }
        return null;
    }
}
