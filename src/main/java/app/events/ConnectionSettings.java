/*
 * Carries connection parameters as plain strings: host, port, user, password, database, driver,
 * charset, timeout, schema, url and comment, all set by one constructor.
 */
package app.events;

public class ConnectionSettings {
    /**
     * Mode is the only field the constructor does not take; it starts as an empty string and
     * changes only through setMode.
     */
    private String mode = "";
    private String host;
    private String port;
    private String user;
    private String password;
    private String database;
    private String driver;
    private String charset;
    private String timeout;
    private String schema;
    private String url;
    private String comment;
    /**
     * The eleven arguments are positional and all of type String, so swapping two of them still
     * compiles; port and timeout are kept as text and never parsed.
     */
    public ConnectionSettings(String h, String p, String u, String pw, String d, String dr, String c, String t, String s, String ur, String cm){
        host = h;
        port = p;
        user = u;
        password = pw;
        database = d;
        driver = dr;
        charset = c;
        timeout = t;
        schema = s;
        url = ur;
        comment = cm;
    }

    public String getCharset() {
        return charset;
    }

    public String getMode() {
        return mode;
    }

    public String getPort() {
        return port;
    }

    public String getDriver() {
        return driver;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getComment() {
        return comment;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
