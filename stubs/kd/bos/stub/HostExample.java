// Host platform stand-in: the host example (the start). It plays the host's part for one open-API call:
// settings file -> request context, H2 database file, attachment folder, outside-server stand-in; an optional
// JSON data file of entity rows -> the database; then it creates the open-API class by its name, calls it
// with the request body and prints the ApiResult as JSON. The data stays in the database file.
package kd.bos.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.stub.server.RemoteStubConfig;
import kd.imc.stub.server.RemoteStubServer;

/**
 * Usage: HostExample [--settings FILE] [--data FILE] [CLASS REQ_METHOD [JSON_PARAMS | @FILE]]
 * <p>
 * Settings (default stubs/host-example.properties): tenant.id, account.id, org.id, user.id, user.name,
 * db.url, attachment.dir, remote.data. Data file: {"entity": [{"field": value, "entry": [{...}]}, ...]}
 * (keys starting with "_" are notes); a row with an "id" keeps it (loading it again updates that row).
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            // As the host does, a call that throws is answered as failed, with the exception's code and message.
            ApiResult failed = ApiResult.fail(e.getMessage());
            failed.setErrorCode(e instanceof MsgException ? ((MsgException) e).getErrorCode() : e.getClass().getName());
            System.out.println(JSON.toJSONString(failed));
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        String settingsFile = "stubs/host-example.properties";
        String dataFile = null;
        int i = 0;
        while (i + 1 < args.length && args[i].startsWith("--")) {
            if ("--settings".equals(args[i])) {
                settingsFile = args[i + 1];
            } else if ("--data".equals(args[i])) {
                dataFile = args[i + 1];
            } else {
                break;
            }
            i += 2;
        }
        if (args.length - i == 1 || (dataFile == null && args.length - i < 2)) {
            System.err.println("usage: HostExample [--settings FILE] [--data FILE] [CLASS REQ_METHOD [JSON_PARAMS | @FILE]]");
            System.exit(2);
        }

        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(settingsFile), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        RequestContext rc = RequestContext.get();
        rc.setTenantId(settings.getProperty("tenant.id"));
        rc.setAccountId(settings.getProperty("account.id"));
        rc.setOrgId(Long.parseLong(settings.getProperty("org.id", "0").trim()));
        rc.setUserId(settings.getProperty("user.id"));
        rc.setUserName(settings.getProperty("user.name"));
        // Set before the stand-in first opens the database or the file store.
        setProperty(StubDb.URL_PROPERTY, settings.getProperty("db.url"));
        setProperty("kd.stub.attachment.dir", settings.getProperty("attachment.dir"));
        // The outside-server stand-in, started on a free port from its data file; the clients' config rows point at it.
        String remoteData = settings.getProperty("remote.data", "").trim();
        if (!remoteData.isEmpty()) {
            RemoteStubConfig.configure(RemoteStubServer.start(0, new File(remoteData)));
        }

        if (dataFile != null) {
            System.err.println("loaded rows: " + load(dataFile));
        }
        if (args.length - i >= 2) {
            Map<String, Object> body = new JSONObject();
            body.put("reqMethod", args[i + 1]);
            if (args.length - i > 2) {
                String params = args[i + 2];
                if (params.startsWith("@")) {
                    params = new String(Files.readAllBytes(new File(params.substring(1)).toPath()), StandardCharsets.UTF_8);
                }
                body.put("reqParam", JSON.parse(params));
            }
            FpzsOpenApiService service = (FpzsOpenApiService) Class.forName(args[i]).newInstance();
            ApiResult result = service.doCustomService(body);
            // An entity object in the result is printed as its field values.
            SerializeConfig config = new SerializeConfig();
            config.put(DynamicObject.class, new ObjectSerializer() {
                @Override
                public void write(JSONSerializer out, Object o, Object name, Type type, int features) {
                    out.write(((DynamicObject) o).stubValues());
                }
            });
            System.out.println(JSON.toJSONString(result, config));
        }
    }

    private static void setProperty(String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            System.setProperty(key, value.trim());
        }
    }

    private static int load(String dataFile) throws Exception {
        String text = new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        int count = 0;
        for (String entity : data.keySet()) {
            if (entity.startsWith("_")) {
                continue;
            }
            JSONArray rows = data.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<DynamicObject>(rows.size());
            for (int r = 0; r < rows.size(); r++) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(obj, rows.getJSONObject(r));
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            count += objs.size();
        }
        return count;
    }

    /** Fields are set as given; an array of objects is the entry of that key, one line per object. */
    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> en : row.entrySet()) {
            Object value = en.getValue();
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection lines = obj.getDynamicObjectCollection(en.getKey());
                JSONArray array = (JSONArray) value;
                for (int j = 0; j < array.size(); j++) {
                    fill(lines.addNew(), array.getJSONObject(j));
                }
            } else {
                obj.set(en.getKey(), value);
            }
        }
    }
}
