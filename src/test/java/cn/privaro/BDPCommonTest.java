/*
 * Tests BDPCommon, HttpUtil and Demo as a client would use them, against a BdpServer that is
 * started once for the whole class from an account file and listens on the host and port of the
 * configured base URL. The server keeps every data source, table and row in memory for all tests.
 * So each test makes its own data source or table through the helpers below, and the Demo test
 * counts tables before and after rather than expecting a fixed number. Results are read back
 * through the client's own list, info and preview calls.
 */
package cn.privaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bdpserver.BdpServer;
import cn.privaro.bean.PreviewInfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import okhttp3.HttpUrl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every public call of BDPCommon and Demo, run against the stand-in server of stubs/ on bdp.base_url.
 */
class BDPCommonTest {
    private static BdpServer server;
    /**
     * Built with no arguments, so the token and server come from ClientConfig; the first test
     * checks that this matches passing the configured token explicitly.
     */
    private final BDPCommon client = new BDPCommon();

    @BeforeAll
    static void startServer() throws Exception {
        // Must run before any client call, since every test reaches the server over HTTP on the
        // configured base URL.
        server = BdpServer.start("stubs/account.json");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * A table with the fields id (number, uniq key), name (string) and birth (date), in a new data
     * source.
     */
    private String newTable() {
        // A new data source on each call, so no two tests share tables or their counts.
        String dsId = client.createDs("test");
        List<Field> schema = Arrays.asList(new Field("", "number", "id"), new Field("", "string", "name"),
                new Field("", "date", "birth"));
        // The uniq key on id is needed by the update-by-name and update-by-id calls, which the
        // server rejects for a table without a uniq key.
        return client.createTb(dsId, "people", schema, Collections.singletonList("id"), null);
    }

    private Object rows(String tbId) {
        // Only committed rows show here, with each value as a string and an unset column as null;
        // a number column gives "1" rather than a decimal form.
        return client.previewTb(tbId).get("data");
    }

    /**
     * Returns null when no field has that name, so a caller that chains get on the result fails
     * with a NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> field(String tbId, String name) {
        for (Object field : client.listField(tbId)) {
            if (name.equals(((Map<String, String>) field).get("name"))) {
                return (Map<String, String>) field;
            }
        }
        return null;
    }

    @Test
    void clientTakesTokenAndServerFromSettings() {
        // Passes only if the account file loaded at start has a data source whose id is
        // Demo.ds_id.
        assertTrue(client.listDsOfJson().contains(Demo.ds_id));
        String token = ClientConfig.get(ClientConfig.ACCESS_TOKEN);
        assertTrue(new BDPCommon(token).listDsOfJson().contains(Demo.ds_id));
    }

    @Test
    void dataSourceIsCreatedListedAndDeleted() {
        String dsId = client.createDs("sales");
        assertTrue(client.listDs().stream()
                .anyMatch(ds -> dsId.equals(ds.get("ds_id")) && "sales".equals(ds.get("name"))));
        client.deleteDs(dsId);
        assertFalse(client.listDsOfJson().contains(dsId));
    }

    @Test
    void tablesAreCreatedListedAndDeleted() {
        String dsId = client.createDs("tables");
        String fromFields = client.createTb(dsId, "a", Arrays.asList(new Field("", "number", "id")),
                Collections.singletonList("id"), "A");
        // Schema given as arrays of name and type; the uniq key given here must come back from
        // infoTb at the next line.
        String fromArrays = client.createTb(dsId, "b", new String[][] {{"id", "number"}}, new String[] {"id"}, null);
        String fromJson = client.createTbFromJson(dsId, "c", "[{\"name\":\"id\",\"type\":\"string\"}]", "[]", null);
        assertEquals(Collections.singletonList("id"), client.infoTb(fromArrays).get("uniq_key"));
        // Exactly 3, because dsId was created in this test and holds no other tables.
        assertEquals(3, client.listTb(dsId).size());
        client.deleteTb(fromFields);
        String tables = client.listTbOfJson(dsId);
        assertFalse(tables.contains(fromFields));
        assertTrue(tables.contains(fromArrays) && tables.contains(fromJson));
    }

    @Test
    void insertedRowsShowOnlyAfterCommit() throws Exception {
        String tbId = newTable();
        client.insertTb(tbId, Arrays.asList("id", "name", "birth"),
                new String[][] {{"1", "ann", "1991-09-07 12:34:59"}});
        client.insertTbFromJson(tbId, "[\"id\",\"name\"]", "[[\"2\",\"bob\"]]");
        // Both inserts are still pending on the table's connection, and the preview reads only
        // committed data, so no rows show yet.
        assertEquals(Collections.emptyList(), rows(tbId));
        // The commit answers with the table info, whose data_count is 1 row + 1 row = 2.
        assertEquals(2, ((Number) client.commitTb(tbId).get("data_count")).intValue());
        // Reads the preview the way a field-visibility mapper would; unknown properties are
        // ignored because each field record also carries field_id, title and uniq_index, which
        // Field does not have.
        ObjectMapper demoMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        PreviewInfo preview = demoMapper.readValue(client.previewTbOfJson(tbId), PreviewInfo.class);
        // Bob's birth is null because only id and name were inserted for him.
        assertEquals("name: people\nschema: id(number) name(string) birth(date)\n"
                + "data: [[1, ann, 1991-09-07 12:34:59], [2, bob, null]]", preview.toString());
    }

    @Test
    void updateTbNamesTheTables() {
        String tbId = newTable();
        assertTrue(client.updateTb(Collections.singletonList(tbId)).contains(tbId));
        assertTrue(client.updateTbFromJson("[\"" + tbId + "\"]").contains(tbId));
    }

    @Test
    void tableIsRenamedDescribedAndCleaned() {
        String tbId = newTable();
        // Two rows, so after the commit data_count in the info JSON is 2, and cleanTb must then
        // empty the table.
        client.insertTb(tbId, new String[] {"id"}, new String[][] {{"1"}, {"2"}});
        client.commitTb(tbId);
        client.modifyTb(tbId, "renamed");
        assertEquals("renamed", client.infoTb(tbId).get("name"));
        assertTrue(client.infoTbOfJson(tbId).contains("\"data_count\":2"));
        client.cleanTb(tbId);
        assertEquals(Collections.emptyList(), rows(tbId));
    }

    @Test
    void fieldIsAddedModifiedAndDeleted() {
        String tbId = newTable();
        // Added with no uniq index and no title; modifyField then sets type number, uniq index "1"
        // and title "Score", all read back from listField.
        client.addField(tbId, "score", "string", null, null);
        assertEquals("string", field(tbId, "score").get("type"));
        client.modifyField(tbId, "score", "number", "1", "Score");
        Map<String, String> score = field(tbId, "score");
        assertEquals(Arrays.asList("number", "1", "Score"),
                Arrays.asList(score.get("type"), score.get("uniq_index"), score.get("title")));
        client.deleteField(tbId, "score");
        assertFalse(client.listFieldOfJson(tbId).contains("score"));
    }

    @Test
    void rowsAreWrittenByFieldNameAndById() {
        String tbId = newTable();
        // Field ids in schema order: id first, then name. So the by-id calls below take the same
        // row shape as the by-name ones.
        List<String> ids = Arrays.asList(field(tbId, "id").get("field_id"), field(tbId, "name").get("field_id"));
        client.insertDataByName(tbId, new String[] {"id", "name"}, new String[][] {{"1", "ann"}, {"2", "bob"}});
        client.insertDataById(tbId, ids, new String[][] {{"3", "cy"}});
        // The row is matched by the uniq key id, so the row with id 1 gets the name anna and no
        // row is added.
        client.updateDataByName(tbId, new String[] {"id", "name"}, new String[][] {{"1", "anna"}});
        client.updateDataById(tbId, ids, new String[][] {{"3", "cyd"}});
        client.commitTb(tbId);
        assertEquals(Arrays.asList(Arrays.asList("1", "anna", null), Arrays.asList("2", "bob", null),
                Arrays.asList("3", "cyd", null)), rows(tbId));
        // Deletes match on the given columns: name bob here. At the next line, ids.get(0) is the
        // id field's id, so the row with id 3 is deleted.
        client.deleteDataByName(tbId, new String[] {"name"}, new String[][] {{"bob"}});
        client.deleteDataByIdFromJson(tbId, "[\"" + ids.get(0) + "\"]", "[[\"3\"]]");
        client.commitTb(tbId);
        assertEquals(Collections.singletonList(Arrays.asList("1", "anna", null)), rows(tbId));
    }

    @Test
    void bulkDeleteRemovesTheRowsOfTheCondition() {
        String tbId = newTable();
        client.insertTb(tbId, new String[] {"id"}, new String[][] {{"1"}, {"2"}});
        client.commitTb(tbId);
        // The condition is passed as text; bulk delete commits at once, so the preview on the next
        // line shows the result without a commitTb.
        client.bulkDeleteData(tbId, "`id`=1");
        assertEquals(Collections.singletonList(Arrays.asList("2", null, null)), rows(tbId));
    }

    @Test
    void failuresReachTheCallerAsBDPException() throws Exception {
        BDPException wrongToken = assertThrows(BDPException.class, () -> new BDPCommon("wrong").listDs());
        // A status reply from the server must surface as this message form, with a non-zero
        // status, the error text and the request id.
        assertTrue(wrongToken.getMessage().matches("status: [1-9]\\d*, error: .+, requestId: \\w+"));
        assertThrows(BDPException.class, () -> client.infoTb("tb_unknown"));
        BDPException badJson = assertThrows(BDPException.class, () -> client.updateTbFromJson("[\"tb_"));
        // This failure must not carry the status form of a server reply.
        assertFalse(badJson.getMessage().startsWith("status:"));
        // A server of its own answers 404 with a page and records each connection the retries come on.
        HttpUrl baseUrl = HttpUrl.parse(ClientConfig.get(ClientConfig.BASE_URL));
        Set<InetSocketAddress> connections = ConcurrentHashMap.newKeySet();
        // Port 0 lets the system pick a free port on the same host as the base URL.
        HttpServer notFoundServer = HttpServer.create(new InetSocketAddress(baseUrl.host(), 0), 0);
        notFoundServer.createContext("/", exchange -> {
            // Each distinct remote address is one client connection, so the set's size counts the
            // connections used across all retries.
            connections.add(exchange.getRemoteAddress());
            // The length 9 matches the "Not Found" bytes written next.
            exchange.sendResponseHeaders(404, 9);
            exchange.getResponseBody().write("Not Found".getBytes("UTF-8"));
            exchange.close();
        });
        notFoundServer.start();
        HttpUrl missing = baseUrl.newBuilder().port(notFoundServer.getAddress().getPort())
                .addPathSegments("api/missing").build();
        // The cast picks the String overload of request and sends null for it.
        BDPException notFound = assertThrows(BDPException.class, () -> HttpUtil.request(missing, (String) null));
        notFoundServer.stop(0);
        // The message names the URL and the retry count configured under CONNECT_RETRY.
        assertEquals("Can not connect to " + missing + ", after retry "
                + ClientConfig.get(ClientConfig.CONNECT_RETRY) + " times!", notFound.getMessage());
        // Each 404 response is closed, so its connection goes back to the pool for the next attempt.
        assertEquals(1, connections.size());
    }

    @Test
    void demoRunsAgainstTheServer() {
        // Counts the tables named test2 in Demo's data source; that count grows on each run, so
        // the test compares it with the count taken before the run.
        Supplier<Long> test2Tables = () -> client.listTb(Demo.ds_id).stream()
                .filter(tb -> "test2".equals(tb.get("name"))).count();
        long before = test2Tables.get();
        Demo.main(new String[0]);
        // One run of Demo.main must add exactly two such tables.
        assertEquals(before + 2, test2Tables.get());

        // System.out is swapped to capture what testJson prints, and the finally block restores it
        // even when testJson throws, so later output is not lost.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Demo.testJson();
        } finally {
            System.setOut(out);
        }
        // Only the end of the output is checked: its last line must be hehe.
        assertTrue(printed.toString().endsWith("hehe" + System.lineSeparator()));
        // The TypeReference keeps the generic types, so the list holds Integer values and equals a
        // list of 1 and 2.
        assertEquals(Collections.singletonMap("a", Arrays.asList(1, 2)),
                Demo.json2GenericObject("{\"a\":[1,2]}", new TypeReference<Map<String, List<Integer>>>() {}));
    }
}
