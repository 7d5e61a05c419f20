/*
 * Routes a single object, an array or a list to the platform's SaveServiceHelper.save as one
 * array. It returns without any call when there is nothing to save, so callers need no null or
 * empty checks.
 */
package kd.imc.rim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Thin save wrapper: null or empty input saves nothing.
 */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    public static void save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    public static void save(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }
        // The list is copied into an array of its exact size; the list itself is left unchanged.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
    }
}
