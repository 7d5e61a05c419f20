// Host platform stand-in: one in-memory SessionDAO per session id.
package kd.bos.session;

import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {

    private static final ConcurrentHashMap<String, SessionDAO> SESSIONS = new ConcurrentHashMap<String, SessionDAO>();

    public static SessionDAO getSessionDAO(String sessionId) {
        SessionDAO dao = SESSIONS.get(sessionId);
        if (dao == null) {
            SessionDAO created = new SessionDAO();
            dao = SESSIONS.putIfAbsent(sessionId, created);
            if (dao == null) {
                dao = created;
            }
        }
        return dao;
    }
}
