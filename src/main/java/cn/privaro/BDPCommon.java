/*
 * Turns each public call into one HTTP request against a REST API whose base URL comes from
 * ClientConfig, and returns the decoded result. Every public operation fills a map of query
 * parameters, optionally serializes a JSON body, and hands both to execute. execute adds the
 * access token and the parameters to the URL, sends it with HttpUtil.request, throws BDPException
 * for a non-zero status, and returns an untyped result that the caller casts. Overloads taking
 * lists, arrays or JSON strings all funnel into one private *Common method, so each form sends the
 * same wire format. The single ObjectMapper, configured in the constructors, is shared state for
 * Object2Json and Json2Object, and the *OfJson methods re-serialize results with it.
 */
package cn.privaro;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BDPCommon {
    /**
     * Shared by all serialization and parsing in this instance; the constructors set its
     * visibility and unknown-property handling, and Object2Json changes its parser settings on
     * every call.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Sent as the access_token query parameter on every request built by execute.
     */
    private String accessToken;
    /**
     * Read from the configuration by both constructors, so even the token-taking constructor
     * depends on bdp.properties for the host; when the key is absent this is null and execute
     * builds its URL from a string beginning with "null".
     */
    private String baseUrl = ClientConfig.get(ClientConfig.BASE_URL);
    private Logger logger = LoggerFactory.getLogger("BDPCommon");

    /**
     * Takes both the token and the base URL from ClientConfig.
     */
    public BDPCommon() {
        // 序列化时，只要field，不需要getter和setter
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Lets readValue into a concrete type skip JSON keys that have no matching Java field
        // instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        accessToken = ClientConfig.get(ClientConfig.ACCESS_TOKEN);
    }

    /**
     * 
     * @param accessToken bdp客户端授权码
     */
    public BDPCommon(String accessToken) {
        // Same mapper setup as the no-argument constructor, repeated so objects serialize
        // identically whichever constructor is used.
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The given token replaces the configured one; the base URL still comes from
        // configuration.
        this.accessToken = accessToken;
    }

    /**
     * 执行api
     * 
     * @param api api url
     * @param params url后面跟的参数列表
     * @return api结果，Object或String类型
     */
    private Object execute(String api, Map<String, String> params) {
        // Parameter-only calls pass a null body to HttpUtil.request.
        return execute(api, params, null);
    }

    /**
     * Shared request path for every API method: it builds the URL, sends the request, checks the
     * status and logs the elapsed time; data is a JSON string body, or null when none is sent.
     */
    private Object execute(String api, Map<String, String> params, String data) {

        // Start time, so the logged elapsed time covers URL building, the HTTP round trip and
        // status checking.
        long start = System.currentTimeMillis();
        // 由BASE_URL和api组成完整的url
        String apiUrl = baseUrl + api;

        // 设置公共参数
        HttpUrl.Builder urlBuilder = HttpUrl.parse(apiUrl).newBuilder()
                .addQueryParameter("access_token", accessToken);

        // 设置个性参数
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // addQueryParameter appends rather than replaces and percent-encodes both key and
            // value, so JSON arrays such as ["a","b"] travel safely; a null value, as modifyField
            // sends when title is null, yields the bare key with no value.
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }

        HttpUrl url = urlBuilder.build();

        // data is null for the plain query calls and a JSON string for the create, insert, update
        // and delete calls that carry rows or a table definition.
        BDPResponse response = HttpUtil.request(url, data);

        int status = response.getStatus();
        // Any non-zero status becomes an exception, e.g. status 5 gives "status: 5, error:
        // <errstr>, requestId: <id>"; nothing is logged for a failed call because logging happens
        // only after this check.
        if (status != 0) {
            throw new BDPException(String.format("status: %d, error: %s, requestId: %s", status,
                    response.getErrstr(), response.getRequest_id()));
        }

        // 得到api返回结果
        Object result = response.getResult();

        // Measured in milliseconds from the start of this method.
        long elapsedTime = System.currentTimeMillis() - start;

        // Logs the API path, the server request id and the elapsed milliseconds, only for
        // successful calls.
        logger.info(api + ", requestId:" + response.getRequest_id() + ", els:" + elapsedTime);

        // The runtime type depends on how BDPResponse decoded the result; callers cast it blindly,
        // so a shape the caller does not expect surfaces as ClassCastException there.
        return result;
    }


  /**
   * 创建数据库，返回ds_id
   * @param name：数据库名称
   * @return 返回构建的数据库id
   */
  public String createDs(String name) {

    String api = "/api/ds/create";

    Map<String,String> params = new HashMap<String,String>();
    params.put("name",name);
    // The data source type is always sent as "opends"; callers cannot choose another.
    params.put("type","opends");

    @SuppressWarnings("unchecked")
    Map<String,String> result = (Map<String,String>) execute(api,params);

    // The new data source id is read from the ds_id key of the result map; a missing key yields
    // null.
    return result.get("ds_id");
  }

  /**
   * 获取已方账户下所有数据库集合
   */
   public List<Map<String,Object>> listDs() {
    String api = "/api/ds/list";

    Map<String,String> params = new HashMap<String,String>();

    @SuppressWarnings("unchecked")
    Map<String,List<Map<String,Object>>> result = (Map<String,List<Map<String,Object>>>) execute(api,params);

    // The list sits under the data_source key of the result; if that key is absent the method
    // returns null.
    return result.get("data_source");
  }
   
  /**
   * 获取已方账户下所有数据库集合
   */
   public String listDsOfJson() {
     String api = "/api/ds/list";

     Map<String,String> params = new HashMap<String,String>();

     @SuppressWarnings("unchecked")
     Map<String,List<Object>> result = (Map<String,List<Object>>) execute(api,params);

     // Same request as listDs, but the data_source list is written back out as a JSON string; a
     // missing key serializes as "null".
     return Object2Json(result.get("data_source"));
   }

  /**
   * @param dsId 根据id删除数据库
   */
  public String deleteDs(String dsId) {
    String api = "/api/ds/delete";

    Map<String,String> params = new HashMap<String,String>();
    params.put("ds_id",dsId);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api,params);

    return result;
  }

  /**
   * 根据已有的ds_id创建表
   * @param dsId 数据库id
   * @param name 数据表名称
   * @param schema 数据表schema{name:xx,type:xx}
   * @param uniqKey   字段id集合
   * @param title 数据表中文名
   * @return 创建的表的id
   */
  //list
  public String createTb(String dsId, String name, List<? extends Object> schema, List<String> uniqKey, String title) {
    // Both List and array forms of schema and uniqKey serialize to the same JSON arrays, so every
    // createTb overload sends an identical body.
    return createTbCommon(dsId, name, schema, uniqKey, title);
  }

  //array
  public String createTb(String dsId, String name, List<? extends Object> schema, String[] uniqKey, String title) {
    return createTbCommon(dsId, name, schema, uniqKey, title);
  }

 

  /**
   * 根据已有的ds_id创建表
   * @param dsId 数据库id
   * @param name 数据表名称
   * @param schema 数据表schema[[name,type]]
   * @param uniqKey   字段id集合
   * @param title 数据表中文名
   * @return 创建的表的id
   */
  //array
  public String createTb(String dsId, String name, String[][] schema, String[] uniqKey, String title) {
    // Here schema is a two-dimensional array of [name, type] pairs, e.g. {{"id","string"}},
    // serialized as [["id","string"]].
    return createTbCommon(dsId, name, schema, uniqKey, title);
  }

  //list
  public String createTb(String dsId, String name, String[][] schema, List<String> uniqKey, String title) {
    return createTbCommon(dsId, name, schema, uniqKey, title);
  }
  
  
  public String createTbFromJson(String dsId, String name, String schema, String uniqKey, String title) {
    // Both strings are parsed into generic Lists/Maps first; unlike the typed overloads, a null
    // uniqKey string is not omitted, because Json2Object rejects null input with BDPException.
    return createTbCommon(dsId, name, Json2Object(schema), Json2Object(uniqKey), title);
  }


  private String createTbCommon(String dsId, String name, Object schema, Object uniqKey, String title) {

    String api = "/api/tb/create";

    // No query parameters besides the token: the whole table definition travels in the JSON body.
    Map<String, String> params = new HashMap<String, String>();

    HashMap<String, Object> data_map = new HashMap<String, Object>();
    data_map.put("ds_id", dsId);    // ds_id 是str
    data_map.put("name", name);   // name 是str
    data_map.put("schema", schema);   // schema 是二维 list/array

    // uniq_key and title are left out of the body entirely when null, rather than sent as JSON
    // null.
    if (uniqKey != null) {
      data_map.put("uniq_key", uniqKey);   // unq_key 是 list/array

    }
    if (title != null) {
      // title 是str
      data_map.put("title", title);
    }

    // E.g. dsId "d1", name "t", schema [["id","string"]] and no key or title give
    // {"ds_id":"d1","name":"t","schema":[["id","string"]]}; key order follows HashMap iteration,
    // not insertion.
    String data = Object2Json(data_map);   // 把 dict 对象 {ds_id:xx,name:xx,schema:xx,uniq_key:xx,title:xx} 转换为 json str
    
    @SuppressWarnings("unchecked")
    Map<String, String> result = (Map<String, String>) execute(api, params, data);  // result是个dict = {tb_id:xxx}

    // The new table id is read from tb_id; a missing key yields null.
    return result.get("tb_id");
  }
  


  /**
   * 获得相应ds_id下的数据表
   * @param dsId 数据库id
   * @return 数据表的列表
   */
 
  public List<Map<String, Object>> listTb(String dsId) {
    String api = "/api/tb/list";

    Map<String, String> params = new HashMap<String, String>();
    params.put("ds_id", dsId);

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> result = (List<Map<String, Object>>) execute(api, params);

    return result;
  }
  
 
  /**
   * 获得相应ds_id下的数据表
   * @param dsId 数据库id
   * @return 数据表的列表
   */
  public String listTbOfJson(String dsId) {
    String api = "/api/tb/list";

    Map<String, String> params = new HashMap<String, String>();
    params.put("ds_id", dsId);

    @SuppressWarnings("unchecked")
    List<Object> result = (List<Object>) execute(api, params);

    // Re-serializes the same list that listTb returns.
    return Object2Json(result);
  }


  /**
   * 将表内的数据清空
   * @param tbId 表id
   */
  public String cleanTb(String tbId) {
    String api = "/api/tb/clean";

    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  //List
public String insertTb(String tbId, List<String> fields, List<List<String>> data) {
  // All insertTb overloads differ only in Java types; Jackson writes a List and an array the same
  // way.
  return insertTbCommon(tbId, fields, data);
}

  //二维string矩阵
  public String insertTb(String tbId, List<String> fields, String[][] data) {
    return insertTbCommon(tbId, fields, data);
  }



  //array
  public String insertTb(String tbId, String[] fields, String[][] data) {
    return insertTbCommon(tbId, fields, data);
  }

  //list 
  public String insertTb(String tbId, String[] fields, List<List<String>> data) {
    return insertTbCommon(tbId, fields, data);
  }
  

  /**
   * 
   * @param tbId   表Id
   * @param fields 要插入的字段
   * @param data  要插入的具体数据
   */
  public String insertTbFromJson(String tbId, String fields, String data) {
    // Both strings are parsed first and then serialized again by insertTbCommon, so the text need
    // not match the exact formatting sent.
    return insertTbCommon(tbId, Json2Object(fields), Json2Object(data));
  }
  

  /**
   * 
   * @param tbId   表Id
   * @param fields 要插入的字段
   * @param data  要插入的具体数据
   */
  private String insertTbCommon(String tbId, Object fields, Object data) {

    String api = "/api/tb/insert";

    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // Field names go in the query string as a JSON array, e.g. ["a","b"], while the rows go in the
    // body, e.g. [["1","x"]].
    params.put("fields", Object2Json(fields));

    // 将对象转换为json字符串
    String json = Object2Json(data);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, json);

    return result;
  }

  /**
   * 提交表
   * @param tbId 表id
   * @return 表信息。
   */
  public Map<String, Object> commitTb(String tbId) {
    String api = "/api/tb/commit";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    Map<String, Object> result = (Map<String, Object>) execute(api, params);

    // Also prints the result map to standard output, besides returning it.
    System.out.println(result);

    return result;
  }

  /**
   * 数据表数据更新
   * @param tbIds 数据表id集合
   * @return 更新消息
   */
  
  public String updateTb( List<String>  tbIds ) {
    // List and array forms of tbIds both serialize to the same JSON array.
    return updateTbCommon( tbIds);      
  }
  
  public String updateTb( String[]  tbIds ) {
    return updateTbCommon( tbIds);     
  }
  
  public String updateTbFromJson(String tbIds) {
    return updateTbCommon(Json2Object(tbIds));
  }


  private String updateTbCommon( Object  tbIds ) {
    String api = "/api/tb/update";
    Map<String, String> params = new HashMap<String, String>();
    // All table ids travel in one query parameter as a JSON array, e.g. ["t1","t2"].
    params.put("tb_ids", Object2Json(tbIds));   // list []  

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  /**
   * 查看表数据，用于调试
   * @param tbId 表id
   * @return 表的信息，包括表名、表字段，数据
   */
  public Map<String, Object> previewTb(String tbId) {
    String api = "/api/tb/preview";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    Map<String, Object> result = (Map<String, Object>) execute(api, params);

    return result;
  }

  /**
   * 查看表数据，用于调试
   * @param tbId 表id
   * @return 表的信息，包括表名、表字段，数据
   */
  public String previewTbOfJson(String tbId) {
    String api = "/api/tb/preview";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    Map<String, Object> result = (Map<String, Object>) execute(api, params);
    
    // Same request as previewTb, returned as a JSON string.
    return Object2Json(result);
  }
  public String modifyTb(String tbId, String name) {

    String api = "/api/tb/modify";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // Both values go in the query string; no body is sent.
    params.put("name", name);
    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }
  
  /**
   * 删除表
   * @param tbId 表id
   */
  public String deleteTb(String tbId) {
    String api = "/api/tb/delete";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  /**
   * 查看表的信息
   * @param tbId 表id
   * @return 表的信息
   */
  public Map<String, Object> infoTb(String tbId) {
    String api = "/api/tb/info";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    Map<String, Object> result = (Map<String, Object>) execute(api, params);

    return result;
  }
  
  /**
   * 查看表的信息
   * @param tbId 表id
   * @return 表的信息
   */
  public String infoTbOfJson(String tbId) {
    String api = "/api/tb/info";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    Map<String, Object> result = (Map<String, Object>) execute(api, params);

    return Object2Json(result);
  }

  /**
   * 给指定表添加字段
   * @param tbId 表id
   * @param name 新增的列的名称
   * @param type 列的类型
   * @param uniqIndex 该字段是否为表的主键之一
   * @param title  新增的列的中文名称，为null时不传
   */
  public String addField(String tbId, String name, String type, String uniqIndex, String title) {
    String api = "/api/field/add";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    params.put("name", name);
    params.put("type", type);
    // uniqIndex is forwarded as the caller's string, unchecked here.
    params.put("uniq_index", uniqIndex);

    // title is only added when non-null, so a null title sends no title parameter at all.
    if (title != null) {
      params.put("title", title);
    }

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  /**
   * 获取表的字段信息
   * @param tbId 表id
   * @return 表的字段信息
   */
  public List<Object> listField(String tbId) {
    String api = "/api/field/list";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    List<Object> result = (List<Object>) execute(api, params);

    return result;
  }
  
  /**
   * 获取表的字段信息
   * @param tbId 表id
   * @return 表的字段信息
   */
  public String listFieldOfJson(String tbId) {
    String api = "/api/field/list";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);

    @SuppressWarnings("unchecked")
    List<Object> result = (List<Object>) execute(api, params);

    return Object2Json(result);
  }

  public String modifyField(String tbId, String name, String type, String uniqIndex, String title) {
    String api = "/api/field/modify";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    params.put("name", name);
    params.put("type", type);
    params.put("uniq_index", uniqIndex);
    // Unlike addField, title is always put, so a null title reaches the URL as a bare key.
    params.put("title", title);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  public String deleteField(String tbId, String name) {
    String api = "/api/field/delete";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    params.put("name", name);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  /**
   * 删除表内数据
   * @param tbId 表id
   * @param where 条件
   */
  public String bulkDeleteData(String tbId, String where) {

    String api = "/api/data/bulkdelete";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // The condition text is passed verbatim; HttpUrl only percent-encodes it.
    params.put("where", where);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params);

    return result;
  }

  /**
   * 通过字段名称删除表内数据
   * @param tbId 表id
   * @param fields 字段名称
   * @param body 字段对应的数据
   */
  //list str
  public String deleteDataByName(String tbId, List<String> fields, List<List<String>> body) {
    // Every deleteDataByName overload sends the same JSON; the List and array forms serialize
    // identically.
    return deleteDataByNameCommon(tbId,fields,body);
  }

  //array
  public String deleteDataByName(String tbId, String[] fields, List<List<String>> body) {
    return deleteDataByNameCommon(tbId,fields,body);
  }

  
  //list 二维string矩阵
  public String deleteDataByName(String tbId, List<String> fields, String[][] body) {
    return deleteDataByNameCommon(tbId,fields,body);
  }

  //array
  public String deleteDataByName(String tbId, String[] fields, String[][] body) {
    return deleteDataByNameCommon(tbId,fields,body);
  }

  /**
   * 不推荐使用json用字符串传输
   */
  public String deleteDataByNameFromJson(String tbId, String fields, String body) {
    return deleteDataByNameCommon(tbId, Json2Object(fields), Json2Object(body));
  }
  

  private String deleteDataByNameCommon(String tbId, Object fields, Object body) {

    String api = "/api/data/delete";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // The parameter name fields marks these as field names; deleteDataByIdCommon calls the same
    // endpoint with fields_id instead.
    params.put("fields", Object2Json(fields));

    // 将对象转换为json字符串
    String data = Object2Json(body);

    // Rows identifying what to delete travel in the JSON body, not the query string.
    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, data);

    return result;
  }

  /**
   * 通过字段id删除表内数据
   * @param tbId 表id
   * @param fieldIds 字段id
   * @param body 字段对应的数据
   */
  public String deleteDataById(String tbId, List<String> fieldIds, List<List<String>> body) {
    // Every deleteDataById overload sends the same JSON; the List and array forms serialize
    // identically.
    return deleteDataByIdCommon(tbId, fieldIds, body);
  }

  //array  
  public String deleteDataById(String tbId, String[] fieldIds, String[][] body) {
    return deleteDataByIdCommon(tbId, fieldIds, body);
  }

  //array list
  public String deleteDataById(String tbId, String[] fieldIds, List<List<String>> body) {
    return deleteDataByIdCommon(tbId, fieldIds, body);
  }

  
  //list 二维string矩阵
  public String deleteDataById(String tbId, List<String> fieldIds, String[][] body) {
    return deleteDataByIdCommon(tbId, fieldIds, body);
  }

  /**
   * 不推荐使用json用字符串传输
   */
  public String deleteDataByIdFromJson(String tbId, String fieldIds, String body) {
    return deleteDataByIdCommon(tbId, Json2Object(fieldIds), Json2Object(body));
  }
  

  private String deleteDataByIdCommon(String tbId, Object fields, Object body) {

    String api = "/api/data/delete";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // Sending fields_id rather than fields makes the same /api/data/delete endpoint interpret the
    // values as field ids.
    params.put("fields_id", Object2Json(fields));

    // 将对象转换为json字符串
    String data = Object2Json(body);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, data);

    return result;
  }

  /**
   * 更新表内数据
   * @param tbId 表id
   * @param fields 字段名称
   * @param body 字段对应的数据
   */
  //List
  public String updateDataByName(String tbId, List<String> fields, List<List<String>> body) {
    // Every updateDataByName overload sends the same JSON; the List and array forms serialize
    // identically.
    return updateDataByNameCommon(tbId, fields, body);
  }

  //Array
  public String updateDataByName(String tbId, String[] fields, String[][] body) {
    return updateDataByNameCommon(tbId, fields, body);
  }

  //Array   
  public String updateDataByName(String tbId, String[] fields, List<List<String>> body) {
    return updateDataByNameCommon(tbId, fields, body);
  }

  //List   
  public String updateDataByName(String tbId, List<String> fields, String[][] body) {
    return updateDataByNameCommon(tbId, fields, body);
  }

  /**
   * 不推荐使用json用字符串传输
   * @param tbId 表id
   * @param fields 字段名称
   * @param body 字段对应的数据
   */
  public String updateDataByNameFromJson(String tbId, String fields, String body) {
    return updateDataByNameCommon(tbId, Json2Object(fields), Json2Object(body));
  }
  

  private String updateDataByNameCommon(String tbId, Object fields, Object body) {

    String api = "/api/data/update";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // E.g. ["name","age"] becomes the query value ["name","age"], percent-encoded in the URL.
    params.put("fields", Object2Json(fields));  // list [] --> "str()"

    // 将对象转换为json字符串
    String data = Object2Json(body);  // list [] --> "str()"

    // Rows go in the body, e.g. [["bob","30"]].
    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, data);

    return result;
  }
  
  /**
   * 通过字段id更新表内数据
   * @param tbId 表id
   * @param fieldIds 字段id
   * @param body 字段对应的数据
   */
  public String updateDataById(String tbId, List<String> fieldIds, List<List<String>> body) {
    // Every updateDataById overload sends the same JSON; the List and array forms serialize
    // identically.
    return updateDataByIdCommon(tbId, fieldIds, body);
  }

  public String updateDataById(String tbId, String[] fieldIds, String[][] body) {
    return updateDataByIdCommon(tbId, fieldIds, body);
  }

  
  public String updateDataById(String tbId, List<String> fieldIds, String[][] body) {
    return updateDataByIdCommon(tbId, fieldIds, body);
  }

  public String updateDataById(String tbId, String[] fieldIds, List<List<String>> body) {
    return updateDataByIdCommon(tbId, fieldIds, body);
  }
  

  /**
   * 不推荐使用json用字符串传输
   */
  public String updateDataByIdFromJson(String tbId, String fieldIds, String body) {
    return updateDataByIdCommon(tbId, Json2Object(fieldIds), Json2Object(body));
  }

  private String updateDataByIdCommon(String tbId, Object fields, Object body) {

    String api = "/api/data/update";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // Same /api/data/update endpoint as the by-name path, distinguished only by sending fields_id
    // instead of fields.
    params.put("fields_id", Object2Json(fields));

    // 将对象转换为json字符串
    String data = Object2Json(body);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, data);

    return result;
  }

  /**
   * 在表的尾部插入数据
   * @param tbId 表id
   * @param fields 字段名称
   * @param data 插入的数据
   */

  //List
  public String insertDataByName(String tbId, List<String> fields, List<List<String>> data) {
    // Every insertDataByName overload sends the same JSON; the List and array forms serialize
    // identically.
    return insertDataByNameCommon(tbId, fields, data);
  }

  
  //List   
  public String insertDataByName(String tbId, List<String> fields, String[][] data) {
    return insertDataByNameCommon(tbId, fields, data);
  }

  //array   
  public String insertDataByName(String tbId, String[] fields, String[][] data) {
    return insertDataByNameCommon(tbId, fields, data);
  }

  //array   
  public String insertDataByName(String tbId, String[] fields, List<List<String>> data) {
    return insertDataByNameCommon(tbId, fields, data);
  }

  /**
   * 不推荐使用json用字符串传输
   */
  public String insertDataByNameFromJson(String tbId, String fields, String data) {
    return insertDataByNameCommon(tbId, Json2Object(fields), Json2Object(data));
  }
  

  private String insertDataByNameCommon(String tbId, Object fields, Object data) {

    // A different endpoint from insertTb's /api/tb/insert, though the parameters and body are
    // built the same way.
    String api = "/api/data/insert";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    params.put("fields", Object2Json(fields));

    // 将对象转换为json字符串
    String json = Object2Json(data);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, json);

    return result;
  }
  
  /**
   * 在表的尾部插入数据
   * @param tbId 表id
   * @param fieldIds 字段id
   * @param data 插入的数据
   */
  public String insertDataById(String tbId, List<String> fieldIds, List<List<String>> data) {
    // Every insertDataById overload sends the same JSON; the List and array forms serialize
    // identically.
    return insertDataByIdCommon(tbId, fieldIds, data);
  }

  public String insertDataById(String tbId, List<String> fieldIds, String[][] data) {
    return insertDataByIdCommon(tbId, fieldIds, data);
  }


  public String insertDataById(String tbId, String[] fieldIds, String[][] data) {
    return insertDataByIdCommon(tbId, fieldIds, data);
  }


  public String insertDataById(String tbId, String[] fieldIds, List<List<String>> data) {
    return insertDataByIdCommon(tbId, fieldIds, data);
  }
  
  /**
   * 不推荐使用json用字符串传输
   */
  public String insertDataByIdFromJson(String tbId, String fieldIds, String data) {
    return insertDataByIdCommon(tbId, Json2Object(fieldIds), Json2Object(data));
  }
  

  private String insertDataByIdCommon(String tbId, Object fieldIds, Object data) {

    String api = "/api/data/insert";
    Map<String, String> params = new HashMap<String, String>();
    params.put("tb_id", tbId);
    // Field ids rather than names, sent as a JSON array in the fields_id parameter.
    params.put("fields_id", Object2Json(fieldIds));

    // 将对象转换为json字符串
    String json = Object2Json(data);

    @SuppressWarnings("unchecked")
    String result = (String) execute(api, params, json);

    return result;
  }


  
  
  /**
   * java对象转json
   * @param object java对象
   * @return json字符串
   */
  private String Object2Json(Object object) {
    // This is a parser feature set on the shared mapper, so it affects Json2Object rather than
    // this serialization; it only takes effect once this method has run at least once on the
    // instance.
    objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    try {
      String json = objectMapper.writeValueAsString(object);
      return json;
    } catch (JsonProcessingException e) {
      // Jackson's checked exception becomes the unchecked BDPException, keeping only the message.
      throw new BDPException(e.getMessage());
    }
  }
  
  /**
   * json字符串转java对象
   * @param json json字符串
   * @return java对象
   */

  private Object Json2Object(String json) {
    try {
      // Reading into Object.class yields Jackson's generic types: LinkedHashMap for objects,
      // ArrayList for arrays, and String or Number for scalars.
      Object object = objectMapper.readValue(json, Object.class);
      return object;
    } catch (Exception e) {
      // Any failure, including null or malformed input, becomes BDPException with the underlying
      // message.
      throw new BDPException(e.getMessage());
    }

  }
}
