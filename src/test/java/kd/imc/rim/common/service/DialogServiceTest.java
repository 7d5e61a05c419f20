/*
 * Checks that DialogService writes a whole Dialog object to its CustomControl on each call. show
 * with no content falls back to a default message, show with content and an interval carries both,
 * and hide replaces the payload with an end marker and no dialog id.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;

/**
 * The progress dialog sends its whole payload to the custom control on every show and close.
 */
class DialogServiceTest {

    @Test
    void showAndCloseOnTheControl() {
        CustomControl control = new CustomControl();
        DialogService dialog = new DialogService(control);

        // A null content array is expected to become a single default message rather than an empty
        // array.
        dialog.show("d1", null);
        Dialog shown = (Dialog) control.getData();
        assertEquals("d1", shown.getDialogId());
        assertArrayEquals(new String[] {"处理中..."}, shown.getContent());
        assertEquals("show", shown.getShow());

        dialog.show("d1", new String[] {"1/3"}, 500);
        Dialog progress = (Dialog) control.getData();
        assertArrayEquals(new String[] {"1/3"}, progress.getContent());
        assertEquals(500, progress.getMillisec());
        // times is asserted as 1000 for an interval of 500, so the service sets it itself instead
        // of taking it from the call.
        assertEquals(1000, progress.getTimes());

        dialog.hide();
        Dialog closed = (Dialog) control.getData();
        assertEquals("end", closed.getShow());
        // hide sends a fresh payload, so the dialog id is null and not the "d1" of the earlier
        // shows.
        assertNull(closed.getDialogId());
    }
}
