// Host platform stand-in: names the database a raw SQL statement runs on (the stand-in has one database).
package kd.bos.db;

public final class DBRoute {

    private DBRoute() {
    }

    /**
     * The route key is ignored, so every route returned is alike.
     */
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
