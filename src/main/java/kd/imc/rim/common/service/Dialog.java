/*
 * Serializable payload for one dialog instruction: its id, text lines, a show or end flag, and two
 * timing numbers that DialogService fills in and sends to the client control.
 */
package kd.imc.rim.common.service;

import java.io.Serializable;

class Dialog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dialogId;
	private String[] content;// 正文内容
    private String show;// show：显示、end：关闭
    /**
     * Set by DialogService.show together with times; this class only stores both values.
     */
    private int millisec;
    private int times;

	public String getDialogId() {
		return dialogId;
	}



	public void setDialogId(String dialogId) {
		this.dialogId = dialogId;
	}



	public String[] getContent() {
		return content;
	}



	public void setContent(String[] content) {
		this.content = content;
	}



	public String getShow() {
		return show;
	}



	public void setShow(String show) {
		this.show = show;
	}



	public int getMillisec() {
		return millisec;
	}



	public void setMillisec(int millisec) {
		this.millisec = millisec;
	}



	public int getTimes() {
		return times;
	}



	public void setTimes(int times) {
		this.times = times;
	}


}
