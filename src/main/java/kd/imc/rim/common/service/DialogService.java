/*
 * Drives a client-side dialog by building a Dialog payload and passing it to the wrapped
 * CustomControl's setData. The show overloads fill in the text, id and timing values and mark the
 * payload "show", while hide sends a payload that carries only "end". Each call builds a new
 * Dialog, so the control is the only state kept between calls.
 */
package kd.imc.rim.common.service;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class DialogService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(DialogService.class);

    private CustomControl customControl; // 弹出框

    @SdkDeprecated
    public DialogService(CustomControl customControl) {
        this.customControl = customControl;
    }

    /**
     * <显示弹出框，内容为空时显示"处理中...">
     *
     * @param dialogId ID
     * @param content  内容
     */
    public void show(String dialogId, String[] content, int millisec, int times) {
        Dialog c = new Dialog();
        // Only null is replaced, by one localized "处理中..." line; an empty array is sent as it is.
        if (content == null) {
            c.setContent(new String[]{ResManager.loadKDString("处理中...", "DialogService_0", "imc-rim-common", new Object[0])});
        } else {
            c.setContent(content);
        }
        c.setDialogId(dialogId);
        c.setShow("show");
        c.setTimes(times);
        c.setMillisec(millisec);
        setData(c);
    }

    /**
     * <显示弹出框>
     *
     * @param dialogId ID
     * @param content  内容
     */
    public void show(String dialogId, String[] content) {
        // Both timing values are sent as zero.
        show(dialogId, content, 0, 0);
    }

    /**
     * <显示弹出框，times默认为1000>
     *
     * @param dialogId ID
     * @param content  内容
     */
    public void show(String dialogId, String[] content, int millisec) {
        // millisec is passed through unchanged.
        show(dialogId, content, millisec, 1000);
    }


    /**
     * <运行时关闭>
     *
     */
    public void hide() {
        // Id, content and timing stay unset (null and 0), so only the end flag is carried.
        Dialog c = new Dialog();
        c.setShow("end");
        setData(c);
    }



    private void setData(Dialog c) {
        customControl.setData(c);
    }



}
