/*
 * Holds the code, message and entries that a recognition service returns. It has plain getters and
 * setters with no checks, so data stays null when a service never sets it.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.util.List;

/**
 * Answer of a recognition service: errcode ("0000" on success), description and the recognised
 * entries. The entries are typed invoice models or JSON objects, depending on the service, so the
 * list is raw.
 */
public class RecognitionResult {

    private String errcode;

    private String description;

    /**
     * SaleListRecognitionService puts JSONObject entries here, so callers must know which service
     * answered before they cast the elements.
     */
    @SuppressWarnings("rawtypes")
    private List data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SuppressWarnings("rawtypes")
    public List getData() {
        return data;
    }

    @SuppressWarnings("rawtypes")
    public void setData(List data) {
        this.data = data;
    }
}
