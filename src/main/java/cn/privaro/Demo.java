/*
 * Exercises the BDPCommon client against a fixed data source id and table id, printing whatever
 * each call returns. Most tests make an object-based call and then the matching FromJson or OfJson
 * call, building the JSON strings with Object2Json from the same Java values. A shared, specially
 * configured ObjectMapper reads responses back into Field, PreviewInfo or generic structures. main
 * runs only test_tb_create; the other tests run only when main is changed to call them.
 */
package cn.privaro;

import cn.privaro.bean.PreviewInfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Demo {

    /**
     * tb_id and ds_id are shared by the table, field and data tests; tests that pass their own
     * literal id, such as test_tb_list and test_ds_delete, do not use them.
     */
    static String tb_id = "tb_0dca223ddccc4e9aa6d0aae87700d82d";
    static String ds_id = "ds_a85a4d55ef444b85a41f01d86364432f";
    /**
     * The static block sets field visibility to ANY, so private fields are read and written
     * without getters, and turns off FAIL_ON_UNKNOWN_PROPERTIES, so JSON keys with no matching
     * property are skipped instead of raising an error.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Parses into Jackson's untyped form: a JSON array becomes a List and an object becomes a Map.
     * Any parse failure is rethrown as BDPException carrying only the message.
     */
    private static Object Json2Object(String json) {
        try {
            Object object = objectMapper.readValue(json, Object.class);
            return object;
        } catch (Exception e) {
            throw new BDPException(e.getMessage());
        }
    }


    public static void main(String[] args) {
        test_tb_create();
    }

    private static void test_ds_create() {
        BDPCommon client = new BDPCommon();
        // This local ds_id shadows the static field, so the new id is only printed and is never
        // used by later tests.
        String ds_id = client.createDs("sample_user");
        System.out.println(ds_id);
    }

    private static void test_ds_list() {
        BDPCommon client = new BDPCommon();
        List<Map<String, Object>> data_source = client.listDs();
        // Each data source map is printed as key=value lines, with a row of asterisks between
        // sources, before the whole list is printed.
        for (Object object : data_source) {
            Map<String, Object> map = (Map<String, Object>) object;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                System.out.println(entry.getKey() + "=" + entry.getValue());
            }
            System.out.println("***************************");
        }
        System.out.println(data_source);

        String data_source_str = client.listDsOfJson();
        // The cast assumes the JSON response is a top-level array; any other shape would give a
        // ClassCastException.
        Object object = (List< Object>) Json2Object(data_source_str);
        System.out.println(data_source_str);
        System.out.println(object);
    }

    private static void test_ds_delete() {
        BDPCommon client = new BDPCommon();
        String result = client.deleteDs("ds_2b48ece6edae4021bb97e47492fe7727");
        System.out.println(result);
    }

    private static void test_tb_create() {
        BDPCommon client = new BDPCommon();
        String name = "test2";
        List<Object> schema = new ArrayList<>();
        // The three Field arguments line up with the comment, type and name keys that
        // test_tb_create_map puts in its maps.
        schema.add(new Field("111", "number", "id"));
        schema.add(new Field("222", "string", "name"));
        schema.add(new Field("333", "date", "birth"));
        // The unique key list is left empty; Object2Json turns it into "[]" for the JSON variant
        // below.
        List<String> uniq_key = new ArrayList<>();
        // Both creates use the same ds_id and name, first with objects and then with the
        // serialized strings.
        String result = client.createTb(ds_id, name, schema, uniq_key, null);
        System.out.println(result);
        String schema_str = Object2Json(schema);
        String uniq_key_str = Object2Json(uniq_key);
        String result_str = client.createTbFromJson(ds_id, name, schema_str, uniq_key_str, null);
        System.out.println(result_str);
    }

    private static void test_tb_create_str() {
        BDPCommon client = new BDPCommon();
        String name = "test";
        List<Object> schema = new ArrayList<>();
        schema.add(new Field("111", "number", "id"));
        schema.add(new Field("222", "string", "name"));
        schema.add(new Field("333", "date", "birth"));
        List<String> uniq_key = new ArrayList<>();
        // A composite unique key; it serializes to ["id","name"].
        uniq_key.add("id");
        uniq_key.add("name");
        String schema_str = Object2Json(schema);
        String uniq_key_str = Object2Json(uniq_key);
        String result = client.createTbFromJson(ds_id, name, schema_str, uniq_key_str, null);
        System.out.println(result);
    }

    private static void test_tb_create_map() {
        BDPCommon client = new BDPCommon();
        String name = "testMap";
        List<Object> schema = new ArrayList<>();
        // Builds the schema as plain maps instead of Field objects: three number columns named
        // testMap0, testMap1 and testMap2, each with an empty comment.
        for (int i = 0; i < 3; i++) {
            Map<String, String> row = new HashMap();
            row.put("comment", "");
            row.put("type", "number");
            row.put("name", name + i);
            schema.add(row);
        }
        List<String> uniq_key = new ArrayList();
        uniq_key.add("id");
        String result = client.createTb(ds_id, name, schema, uniq_key, null);
        System.out.println(result);
    }

    private static void test_tb_list() {
        BDPCommon client = new BDPCommon();
        // toString is applied only for printing; the JSON variant below is printed the same way.
        String result = client.listTb("ds_a85a4d55ef444b85a41f01d86364432f").toString();
        System.out.println(result);
        String result_str = client.listTbOfJson("ds_a85a4d55ef444b85a41f01d86364432f").toString();
        System.out.println(result_str);
    }

    private static void test_tb_delete() {
        BDPCommon client = new BDPCommon();
        String result = client.deleteTb(tb_id);
        System.out.println(result);
    }

    private static void test_tb_insert() {
        BDPCommon client = new BDPCommon();
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("name");
        fields.add("birth");
        // Each inner array is one row, with values in the same order as fields.
        String[][] data = {{"1", "haha", "1991-09-07 12:34:59"},
            {"2", "sample_user", "1994-08-23 02:41:50"}};
        String result = client.insertTb(tb_id, fields, data);
        // A commit follows the insert here, as it does after each data write in this class.
        client.commitTb(tb_id);
        System.out.println(result);
    }

    private static void test_tb_insert_str() {
        BDPCommon client = new BDPCommon();
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("name");
        fields.add("birth");
        String[][] data = {{"1", "haha", "1991-09-07 12:35:59"},
            {"2", "sample_user", "1994-08-23 02:41:50"}};
        String fields_str = Object2Json(fields);
        // A String[][] serializes to a nested JSON array, one inner array per row.
        String data_str = Object2Json(data);
        String result = client.insertTbFromJson(tb_id, fields_str, data_str);
        client.commitTb(tb_id);
        System.out.println(result);
    }

    private static void test_tb_commit() {
        BDPCommon client = new BDPCommon();
        Map<String, Object> result = client.commitTb(tb_id);
        System.out.println(result);
    }

    private static void test_tb_update() {
        BDPCommon client = new BDPCommon();
        List<String> tb_ids = new ArrayList<>();
        tb_ids.add(tb_id);
        // updateTb takes a list of table ids; the JSON variant gets the same list serialized as a
        // one-element string array.
        String result = client.updateTb(tb_ids);
        System.out.println(result);
        String tb_ids_str = Object2Json(tb_ids);
        String result_str = client.updateTbFromJson(tb_ids_str);
        System.out.println(result_str);
    }

    private static void test_tb_preview() {
        BDPCommon client = new BDPCommon();
        String result = client.previewTbOfJson(tb_id);
        try {
            // The shared mapper is used so that response keys PreviewInfo lacks are ignored; a
            // parse failure is only printed.
            PreviewInfo previewInfo = objectMapper.readValue(result, PreviewInfo.class);
            System.out.println(previewInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void test_tb_info() {
        BDPCommon client = new BDPCommon();
        Object result = client.infoTb(tb_id);
        System.out.println(result);
        String result_str = client.infoTbOfJson(tb_id);
        System.out.println(result_str);
    }

    private static void test_tb_modify() {
        BDPCommon client = new BDPCommon();
        String name = "表别名";
        Object result = client.modifyTb(tb_id, name);
        System.out.println(result);
    }

    private static void test_tb_clean() {
        BDPCommon client = new BDPCommon();
        Object result = client.cleanTb(tb_id);
        System.out.println(result);
    }

    private static void test_data_bulkDelete() {
        BDPCommon client = new BDPCommon();
        // The condition is passed as a raw expression string with a backtick-quoted column name.
        String where = "`id`=1";
        Object result = client.bulkDeleteData(tb_id, where);
        System.out.println(result);
    }

    // field api test
    private static void test_field_add() {
        BDPCommon client = new BDPCommon();
        // The field tests share the name addField, so add, modify and delete act on the same
        // column in that order.
        String name = "addField";
        String type = "string";
        // The unique index flag is passed as the string "1"; test_field_modify later sends "0"
        // with type number for the same field.
        String uniq_index = "1";
        Object result = client.addField(tb_id, name, type, uniq_index, null);
        System.out.println(result);
    }

    private static void test_field_list() {
        BDPCommon client = new BDPCommon();
        List<Object> result = client.listField(tb_id);
        for (Object object : result) {
            // Each entry is cast to a map and read by its "name" key.
            Map<String, String> map = (Map) object;
            String name = map.get("name");
            System.out.println(name);
        }
        // get(0) throws IndexOutOfBoundsException when the table has no fields.
        System.out.println(result.get(0));
        String result_str = client.listFieldOfJson(tb_id);
        System.out.println(result_str);
    }

    private static void test_field_modify() {
        BDPCommon client = new BDPCommon();
        String name = "addField";
        String type = "number";
        String uniq_index = "0";
        String title = "ALIAS";
        Object result = client.modifyField(tb_id, name, type, uniq_index, title);
        System.out.println(result);
    }

    private static void test_field_delete() {
        BDPCommon client = new BDPCommon();
        String name = "addField";
        Object result = client.deleteField(tb_id, name);
        System.out.println(result);
    }

    private static void test_data_delete_list() {
        BDPCommon client = new BDPCommon();
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("name");
        fields.add("birth");
        // body is a list of rows, each row a list of string values.
        List<List<String>> body = new ArrayList<>();
        List<String> row = new ArrayList<>();
        row.add("1");
       row.add("haha");
        row.add("1993-03-16 02:41:59");
        body.add(row);
        String fields_str = Object2Json(fields);
        String body_str = Object2Json(body);
        // Rows are matched by the listed field names; each body row must give values in the same
        // order as fields.
        client.deleteDataByNameFromJson(tb_id, fields_str, body_str);
        client.commitTb(tb_id);
    }

    private static void test_data_update_list() {
        BDPCommon client = new BDPCommon();
        List<String> fields_id = new ArrayList<>();
        fields_id.add("id");
        fields_id.add("name");
        fields_id.add("birth");
        List<List<String>> body = new ArrayList<>();
        List<String> row = new ArrayList<>();
        row.add("2");
        row.add("sample_user");
        row.add("1993-03-16 02:41:59");
        body.add(row);
        // Calls updateDataByName with lists first, then sends the same fields and body as JSON
        // strings before committing.
        String result = client.updateDataByName(tb_id, fields_id, body);
        System.out.println(result);
        String fields_id_json = Object2Json(fields_id);
        String body_json = Object2Json(body);
        client.updateDataByIdFromJson(tb_id, fields_id_json, body_json);
        client.commitTb(tb_id);
    }

    private static void test_data_update_arr() {
        BDPCommon client = new BDPCommon();
        String[] fields = {"id", "name", "birth"};
        String[][] body = {
            {"2", "sample_user", "1993-03-16 02:41:59"}
        };
        // The array overload of updateDataByName takes the same data as the list version in
        // test_data_update_list.
        String result = client.updateDataByName(tb_id, fields, body);
        System.out.println(result);
        client.commitTb(tb_id);
    }

    // utils
    private static String Object2Json(Object object) {
        // This uses a fresh default ObjectMapper, not the configured static one, so serialization
        // follows Jackson's default getter and public-field detection.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(object);
            return json;
        } catch (JsonProcessingException e) {
            throw new BDPException(e.getMessage());
        }
    }

    private static void test_data_insert() {
        BDPCommon client = new BDPCommon();
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("name");
        fields.add("birth");
        String[][] data = {{"1", "haha", "1991-09-07 12:34:59"},
            {"2", "sample_user", "1994-08-23 02:41:50"}};
        // insertDataByName takes the same fields and rows as test_tb_insert, followed by the same
        // commit.
        String result = client.insertDataByName(tb_id, fields, data);
        client.commitTb(tb_id);
        System.out.println(result);
    }

    public static void testJson() {
        // The client is built and then discarded.
        new BDPCommon();
        Field field = new Field("hehe", "hah", "1232");
        String json = Object2Json(field);
        // The serialized result is overwritten with a literal that carries an extra temp key. The
        // shared mapper is set not to fail on unknown properties, so reading it into Field does
        // not throw on that key.
        json = "{\"comment\":\"hehe\",\"type\":\"hah\",\"name\":\"1232\",\"temp\":\"temp\"}";
        System.out.println(json);
        try {
            Field fieldFromjson = objectMapper.readValue(json, Field.class);
            System.out.println(fieldFromjson.getComment());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty string, and also when parsing fails, after printing the
     * stack trace. The TypeReference keeps the generic type, for example new
     * TypeReference<List<Map<String, Object>>>(){} yields a typed list of maps.
     */
    public static <T> T json2GenericObject(String jsonString, TypeReference<T> tr) {
        T t = null;
        if (jsonString != null && !"".equals(jsonString)) {
            try {
                t = objectMapper.readValue(jsonString, tr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

}
