/*
 * Bundles an enum's default text with its resource key and project, so the localized string can be
 * fetched later through ResManager.
 */
package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：默认文本、资源键和资源所属工程
 */
public class MultiLangEnumBridge {

    private String text;

    private String resourceKey;

    private String project;

    public MultiLangEnumBridge(String text, String resourceKey, String project) {
        this.text = text;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    /**
     * The text in the current language, loaded on every call.
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, resourceKey, project);
    }
}
