/*
 * Stand-in for the BDP API server, for local runs and tests only: it serves the paths that
 * cn.privaro.BDPCommon calls, on the port of bdp.base_url, and accepts the one token of
 * bdp.access_token. State lives in an in-memory H2 database, one SQL table a BDP table and one
 * column a field; data sources and field records are kept in maps.
 */
package bdpserver;

import cn.privaro.ClientConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("unchecked")
public class BdpServer {
    private static final String DB_URL = "jdbc:h2:mem:bdp;MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    private static final Map<String, String> SQL_TYPES = new HashMap<String, String>();

    static {
        SQL_TYPES.put("number", "DECFLOAT");
        SQL_TYPES.put("string", "VARCHAR");
        SQL_TYPES.put("date", "TIMESTAMP");
    }

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String accessToken = ClientConfig.get(ClientConfig.ACCESS_TOKEN);
    /**
     * Reads committed data only; each table's writes run on that table's own connection.
     */
    private final Connection db;
    private final Map<String, Map<String, String>> dataSources = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    private HttpServer server;

    /**
     * One BDP table: its record, its field records and the connection holding its pending writes.
     */
    private static class Table {
        String tbId;
        String dsId;
        String name;
        String title;
        List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
        Connection conn;
    }

    private BdpServer() throws SQLException {
        db = DriverManager.getConnection(DB_URL);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/account.json");
        System.out.println("BDP stand-in server listening on " + ClientConfig.get(ClientConfig.BASE_URL));
    }

    /**
     * Creates the data sources and tables of the account file, then serves until stop.
     */
    public static BdpServer start(String accountFile) throws Exception {
        BdpServer bdp = new BdpServer();
        Map<String, List<Map<String, Object>>> account = bdp.objectMapper.readValue(new File(accountFile), Map.class);
        for (Map<String, Object> ds : account.get("data_source")) {
            bdp.createDs((String) ds.get("ds_id"), (String) ds.get("name"), (String) ds.get("type"));
        }
        for (Map<String, Object> tb : account.get("tables")) {
            bdp.createTb((String) tb.get("tb_id"), tb);
        }
        URI baseUrl = URI.create(ClientConfig.get(ClientConfig.BASE_URL));
        bdp.server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        bdp.server.createContext("/", bdp::handle);
        bdp.server.start();
        return bdp;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        Callable<Object> call = route(exchange.getRequestURI().getPath(), params, exchange);
        if (call == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        try {
            if (!accessToken.equals(params.get("access_token"))) {
                throw new IllegalArgumentException("invalid access_token");
            }
            Object result = call.call();
            answer.put("status", 0);
            answer.put("errstr", "");
            answer.put("request_id", newId(""));
            answer.put("result", result);
        } catch (Exception e) {
            answer.put("status", 1);
            answer.put("errstr", e.getMessage() != null ? e.getMessage() : e.toString());
            answer.put("request_id", newId(""));
            answer.put("result", null);
        }
        byte[] bytes = objectMapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The call that serves path, or null for a path that the server doesn't have.
     */
    private Callable<Object> route(String path, Map<String, String> params, HttpExchange exchange) {
        switch (path) {
            case "/api/ds/create":
                return () -> Collections.singletonMap("ds_id", createDs(null, params.get("name"), params.get("type")));
            case "/api/ds/list":
                return () -> Collections.singletonMap("data_source", new ArrayList<Object>(dataSources.values()));
            case "/api/ds/delete":
                return () -> deleteDs(params.get("ds_id"));
            case "/api/tb/create":
                return () -> Collections.singletonMap("tb_id", createTb(null, (Map<String, Object>) body(exchange)));
            case "/api/tb/list":
                return () -> listTb(params.get("ds_id"));
            case "/api/tb/update":
                return () -> updateTb(objectMapper.readValue(params.get("tb_ids"), List.class));
            case "/api/tb/insert":
            case "/api/data/insert":
                return () -> insertData(table(params.get("tb_id")), params, exchange) + " rows inserted";
            case "/api/data/update":
                return () -> updateData(table(params.get("tb_id")), params, exchange) + " rows updated";
            case "/api/data/delete":
                return () -> deleteData(table(params.get("tb_id")), params, exchange) + " rows deleted";
            case "/api/data/bulkdelete":
                return () -> deleteNow(table(params.get("tb_id")), " WHERE " + params.get("where")) + " rows deleted";
            case "/api/tb/clean":
                return () -> deleteNow(table(params.get("tb_id")), "") + " rows cleaned";
            case "/api/tb/commit":
                return () -> commitTb(table(params.get("tb_id")));
            case "/api/tb/preview":
                return () -> preview(table(params.get("tb_id")));
            case "/api/tb/info":
                return () -> info(table(params.get("tb_id")));
            case "/api/tb/modify":
                return () -> {
                    table(params.get("tb_id")).name = params.get("name");
                    return "renamed " + params.get("tb_id") + " to " + params.get("name");
                };
            case "/api/tb/delete":
                return () -> deleteTb(table(params.get("tb_id")));
            case "/api/field/add":
                return () -> addField(table(params.get("tb_id")), params);
            case "/api/field/list":
                return () -> table(params.get("tb_id")).fields;
            case "/api/field/modify":
                return () -> modifyField(table(params.get("tb_id")), params);
            case "/api/field/delete":
                return () -> deleteField(table(params.get("tb_id")), params.get("name"));
            default:
                return null;
        }
    }

    private String createDs(String dsId, String name, String type) {
        Map<String, String> ds = new LinkedHashMap<String, String>();
        ds.put("ds_id", dsId != null ? dsId : newId("ds_"));
        ds.put("name", name);
        ds.put("type", type);
        dataSources.put(ds.get("ds_id"), ds);
        return ds.get("ds_id");
    }

    private String deleteDs(String dsId) throws SQLException {
        if (dataSources.remove(dsId) == null) {
            throw new IllegalArgumentException("unknown ds_id: " + dsId);
        }
        int count = 0;
        for (Table table : new ArrayList<Table>(tables.values())) {
            if (table.dsId.equals(dsId)) {
                deleteTb(table);
                count++;
            }
        }
        return "deleted " + dsId + " and its " + count + " tables";
    }

    /**
     * A schema element is a map {name, type, comment} or an array [name, type].
     */
    private String createTb(String tbId, Map<String, Object> body) throws SQLException {
        String dsId = (String) body.get("ds_id");
        if (!dataSources.containsKey(dsId)) {
            throw new IllegalArgumentException("unknown ds_id: " + dsId);
        }
        List<Object> uniqKey = body.get("uniq_key") != null ? (List<Object>) body.get("uniq_key")
                : Collections.emptyList();
        Table table = new Table();
        table.tbId = tbId != null ? tbId : newId("tb_");
        table.dsId = dsId;
        table.name = (String) body.get("name");
        table.title = body.get("title") != null ? (String) body.get("title") : table.name;
        List<String> columns = new ArrayList<String>();
        for (Object element : (List<Object>) body.get("schema")) {
            Map<String, String> field = element instanceof Map ? (Map<String, String>) element
                    : fieldOf((List<String>) element);
            String name = field.get("name");
            columns.add(quote(name) + " " + sqlType(field.get("type")));
            table.fields.add(fieldRecord(name, field.get("type"), uniqKey.contains(name) ? "1" : "0", name,
                    field.get("comment")));
        }
        for (Object key : uniqKey) {
            field(table, "name", key);
        }
        table.conn = DriverManager.getConnection(DB_URL);
        table.conn.setAutoCommit(false);
        ddl(table, "CREATE TABLE " + quote(table.tbId) + " (" + String.join(", ", columns) + ")");
        tables.put(table.tbId, table);
        return table.tbId;
    }

    private static Map<String, String> fieldOf(List<String> nameAndType) {
        Map<String, String> field = new HashMap<String, String>();
        field.put("name", nameAndType.get(0));
        field.put("type", nameAndType.get(1));
        return field;
    }

    private List<Map<String, Object>> listTb(String dsId) {
        if (!dataSources.containsKey(dsId)) {
            throw new IllegalArgumentException("unknown ds_id: " + dsId);
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Table table : tables.values()) {
            if (table.dsId.equals(dsId)) {
                Map<String, Object> tb = new LinkedHashMap<String, Object>();
                tb.put("tb_id", table.tbId);
                tb.put("name", table.name);
                tb.put("title", table.title);
                list.add(tb);
            }
        }
        return list;
    }

    private String updateTb(List<String> tbIds) {
        for (String tbId : tbIds) {
            table(tbId);
        }
        return "updated " + String.join(", ", tbIds);
    }

    private Map<String, Object> commitTb(Table table) throws SQLException {
        table.conn.commit();
        return info(table);
    }

    private String deleteTb(Table table) throws SQLException {
        ddl(table, "DROP TABLE " + quote(table.tbId));
        table.conn.close();
        tables.remove(table.tbId);
        return "deleted " + table.tbId;
    }

    private String addField(Table table, Map<String, String> params) throws SQLException {
        String name = params.get("name");
        String type = params.get("type");
        ddl(table, "ALTER TABLE " + quote(table.tbId) + " ADD COLUMN " + quote(name) + " " + sqlType(type));
        String title = params.get("title") != null ? params.get("title") : name;
        table.fields.add(fieldRecord(name, type, "1".equals(params.get("uniq_index")) ? "1" : "0", title, ""));
        return "added field " + name + " to " + table.tbId;
    }

    private String modifyField(Table table, Map<String, String> params) throws SQLException {
        Map<String, String> field = field(table, "name", params.get("name"));
        String type = params.get("type");
        ddl(table, "ALTER TABLE " + quote(table.tbId) + " ALTER COLUMN " + quote(field.get("name"))
                + " SET DATA TYPE " + sqlType(type));
        field.put("type", type);
        field.put("uniq_index", "1".equals(params.get("uniq_index")) ? "1" : "0");
        if (params.get("title") != null) {
            field.put("title", params.get("title"));
        }
        return "modified field " + field.get("name") + " of " + table.tbId;
    }

    private String deleteField(Table table, String name) throws SQLException {
        Map<String, String> field = field(table, "name", name);
        ddl(table, "ALTER TABLE " + quote(table.tbId) + " DROP COLUMN " + quote(name));
        table.fields.remove(field);
        return "deleted field " + name + " of " + table.tbId;
    }

    /**
     * The table's name, field records and committed rows, each value as a string.
     */
    private Map<String, Object> preview(Table table) throws SQLException {
        List<List<String>> data = new ArrayList<List<String>>();
        try (Statement statement = db.createStatement();
                ResultSet rows = statement.executeQuery("SELECT * FROM " + quote(table.tbId))) {
            int count = rows.getMetaData().getColumnCount();
            while (rows.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 1; i <= count; i++) {
                    Object value = rows.getObject(i);
                    row.add(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : rows.getString(i));
                }
                data.add(row);
            }
        }
        Map<String, Object> preview = new LinkedHashMap<String, Object>();
        preview.put("name", table.name);
        preview.put("schema", table.fields);
        preview.put("data", data);
        return preview;
    }

    private Map<String, Object> info(Table table) throws SQLException {
        List<String> uniqKey = new ArrayList<String>();
        for (Map<String, String> field : table.fields) {
            if ("1".equals(field.get("uniq_index"))) {
                uniqKey.add(field.get("name"));
            }
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("tb_id", table.tbId);
        info.put("ds_id", table.dsId);
        info.put("name", table.name);
        info.put("title", table.title);
        info.put("uniq_key", uniqKey);
        info.put("schema", table.fields);
        try (Statement statement = db.createStatement();
                ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM " + quote(table.tbId))) {
            count.next();
            info.put("data_count", count.getLong(1));
        }
        return info;
    }

    private int insertData(Table table, Map<String, String> params, HttpExchange exchange) throws Exception {
        List<String> names = columns(table, params);
        String sql = "INSERT INTO " + quote(table.tbId) + " (" + join(names, "", ", ") + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        return write(table, sql, names.size(), exchange, Collections.<Integer>emptyList());
    }

    /**
     * Sets each row's values on the rows whose uniq key columns equal the row's.
     */
    private int updateData(Table table, Map<String, String> params, HttpExchange exchange) throws Exception {
        List<String> names = columns(table, params);
        List<String> keys = new ArrayList<String>();
        List<Integer> keyIndexes = new ArrayList<Integer>();
        for (Map<String, String> field : table.fields) {
            if ("1".equals(field.get("uniq_index"))) {
                if (!names.contains(field.get("name"))) {
                    throw new IllegalArgumentException("uniq key field " + field.get("name") + " is not given");
                }
                keys.add(field.get("name"));
                keyIndexes.add(names.indexOf(field.get("name")));
            }
        }
        if (keys.isEmpty()) {
            throw new IllegalArgumentException(table.tbId + " has no uniq key");
        }
        String sql = "UPDATE " + quote(table.tbId) + " SET " + join(names, " = ?", ", ") + " WHERE "
                + join(keys, " = ?", " AND ");
        return write(table, sql, names.size(), exchange, keyIndexes);
    }

    private int deleteData(Table table, Map<String, String> params, HttpExchange exchange) throws Exception {
        List<String> names = columns(table, params);
        String sql = "DELETE FROM " + quote(table.tbId) + " WHERE " + join(names, " = ?", " AND ");
        return write(table, sql, names.size(), exchange, Collections.<Integer>emptyList());
    }

    /**
     * Runs sql once a row of the body on the table's connection, binding the row's values and then
     * its values at keyIndexes. The writes stay pending until commit; a failure undoes this
     * request's alone.
     */
    private int write(Table table, String sql, int width, HttpExchange exchange, List<Integer> keyIndexes)
            throws Exception {
        List<List<Object>> rows = (List<List<Object>>) body(exchange);
        Savepoint savepoint = table.conn.setSavepoint();
        int count = 0;
        try (PreparedStatement statement = table.conn.prepareStatement(sql)) {
            for (List<Object> row : rows) {
                if (row.size() != width) {
                    throw new IllegalArgumentException("row " + row + " has " + row.size() + " values for "
                            + width + " fields");
                }
                int index = 0;
                for (Object value : row) {
                    statement.setObject(++index, value);
                }
                for (int keyIndex : keyIndexes) {
                    statement.setObject(++index, row.get(keyIndex));
                }
                count += statement.executeUpdate();
            }
        } catch (SQLException | RuntimeException e) {
            table.conn.rollback(savepoint);
            throw e;
        }
        return count;
    }

    /**
     * Deletes the rows that the condition (empty for all) selects on the table's connection and
     * commits at once, with any writes still pending there.
     */
    private int deleteNow(Table table, String condition) throws SQLException {
        try (Statement statement = table.conn.createStatement()) {
            int count = statement.executeUpdate("DELETE FROM " + quote(table.tbId) + condition);
            table.conn.commit();
            return count;
        }
    }

    /**
     * Schema changes run on the table's connection; H2 commits its pending writes with them.
     */
    private void ddl(Table table, String sql) throws SQLException {
        try (Statement statement = table.conn.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * The column names that the fields (names) or fields_id (field ids) parameter gives.
     */
    private List<String> columns(Table table, Map<String, String> params) throws IOException {
        boolean byId = params.containsKey("fields_id");
        List<Object> keys = objectMapper.readValue(params.get(byId ? "fields_id" : "fields"), List.class);
        List<String> names = new ArrayList<String>();
        for (Object key : keys) {
            names.add(field(table, byId ? "field_id" : "name", key).get("name"));
        }
        return names;
    }

    private Table table(String tbId) {
        Table table = tables.get(tbId);
        if (table == null) {
            throw new IllegalArgumentException("unknown tb_id: " + tbId);
        }
        return table;
    }

    private static Map<String, String> field(Table table, String attribute, Object value) {
        for (Map<String, String> field : table.fields) {
            if (field.get(attribute).equals(value)) {
                return field;
            }
        }
        throw new IllegalArgumentException("unknown field " + value + " in " + table.tbId);
    }

    private static Map<String, String> fieldRecord(String name, String type, String uniqIndex, String title,
            String comment) {
        Map<String, String> field = new LinkedHashMap<String, String>();
        field.put("field_id", newId("fk_"));
        field.put("name", name);
        field.put("type", type);
        field.put("title", title);
        field.put("comment", comment != null ? comment : "");
        field.put("uniq_index", uniqIndex);
        return field;
    }

    private static String sqlType(String type) {
        if (!SQL_TYPES.containsKey(type)) {
            throw new IllegalArgumentException("bad type " + type + ", not number, string or date");
        }
        return SQL_TYPES.get(type);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String join(List<String> names, String suffix, String separator) {
        List<String> parts = new ArrayList<String>();
        for (String name : names) {
            parts.add(quote(name) + suffix);
        }
        return String.join(separator, parts);
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    private Object body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return objectMapper.readValue(in, Object.class);
    }

    /**
     * A bare parameter with no value is kept with the value null.
     */
    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
