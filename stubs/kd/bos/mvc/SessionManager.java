// Host platform stand-in: the page session; views are found by page id after register(pageId, view).
package kd.bos.mvc;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final ConcurrentHashMap<String, IFormView> views = new ConcurrentHashMap<String, IFormView>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /**
     * The view registered under the page id, or null when the page is not open.
     */
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /**
     * Registers an open page; a null view removes it.
     */
    public void register(String pageId, IFormView view) {
        if (view == null) {
            views.remove(pageId);
        } else {
            views.put(pageId, view);
        }
    }
}
