/*
 * handle receives one RecognitionListenerResult per page, carrying the page number, the page count
 * and that page's data.
 */
package kd.imc.rim.common.invoice.recognition.listener;

/**
 * Page-by-page result callback of a recognition run. The implementations live in the form plugins;
 * every caller in this module passes null.
 */
public interface IRecognitionListener {

    void handle(RecognitionListenerResult result);
}
