/*
 * Turns a verified package result into a config model. The result's key id minus one selects a
 * decryption key, and the decrypted bytes are parsed as JSON. Everything except the "nodes" object
 * is mapped into an AliveModel with Gson, while "nodes" is converted by hand into lists of
 * ApiProxy. Failures return null with a reason left in the shared AtomicReference, and a success
 * yields a DecodedConfig stamped with the package time.
 */
package app.dnsconfig;

import app.util.DeviceInfo;
import app.util.Logger;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.serverguard.AliveModel;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigDecoder {
    private final KeyDecryptor decryptor;

    ConfigDecoder(KeyDecryptor decryptor) {
        this.decryptor = decryptor;
    }

    /**
     * Expects a successful DecodeResult. Key id 0 becomes -1, which the decryptor rejects as an
     * invalid index, so ids 1 to 10 map to key slots 0 to 9.
     */
    public DecodedConfig decode(DecodeResult result, AtomicReference<String> decodeErrorRef) {
        int deId = result.getKeyId() - 1;

        byte[] plainData = decryptor.decrypt(deId, result.getPayload(), decodeErrorRef);
        // The decryptor sets decodeErrorRef on every null or empty return, so only a log line is
        // added here.
        if (plainData == null || plainData.length == 0) {
            Logger.warn("DNSG-JpgCP", "extract failed by convert.");
            return null;
        }

        AliveModel model = null;

        try {
            String decodeData = new String(plainData);
            Logger.error("DNSG-JpgCP", "decode: plainData" + decodeData);
            JSONObject root = new JSONObject(decodeData);
            // The nodes object is detached before Gson runs, so the model is built from the
            // remaining fields and the node lists are set afterwards.
            JSONObject nodesObject = root.optJSONObject("nodes");
            root.remove("nodes");
            model = new Gson().fromJson(root.toString(), AliveModel.class);
            if (nodesObject != null) {
                Map<String, List<ApiProxy>> nodes = new HashMap<>();
                Iterator<String> keys = nodesObject.keys();
                while (keys.hasNext()) {
                    List<ApiProxy> proxyList = new ArrayList<>();
                    String key = keys.next();
                    JSONArray nodeArray = nodesObject.optJSONArray(key);
                    if (nodeArray != null && nodeArray.length() > 0) {
                        for (int i = 0; i < nodeArray.length(); i++) {
                            Object item = nodeArray.opt(i);
                            ApiProxy proxy = null;
                            // A bare string is only an address, so it gets the fixed cert value
                            // ignore and source 2.
                            if (item instanceof String) {
                                proxy = new ApiProxy.Builder().withProxy((String) item)
                                        .withCert("ignore")
                                        .withSource(2)
                                        .build();
                            } else if (item instanceof JSONObject) {
                                // optString gives an empty string for a missing key. The api value
                                // is a format pattern filled with 2, so v%d becomes v2; if
                                // formatting throws, the raw pattern is kept.
                                String apiFormat = ((JSONObject) item).optString("api");
                                try {
                                    apiFormat = String.format(Locale.US, apiFormat, 2);
                                } catch (Exception e) {
                                    DeviceInfo.reportError(e);
                                }
                                proxy = new ApiProxy.Builder().withProxy(((JSONObject) item).optString("addr"))
                                        .withCert(((JSONObject) item).optString("cert"))
                                        .withPingEnable(((JSONObject) item).optBoolean("ping_enable", true))
                                        .withApi(apiFormat)
                                        .withSource(2)
                                        .build();
                            }

                            // Array items of any other type, such as numbers, leave proxy null and
                            // are dropped.
                            if (proxy != null) {
                                proxyList.add(proxy);
                            }
                        }
                    }
                    // A key whose value is missing, not an array or empty still gets an empty
                    // list.
                    nodes.put(key, proxyList);
                }

                if (model != null) model.setNodes(nodes);
            }
        } catch (Throwable throwable) {
            Logger.errorWithThrowable("DNSG-JpgCP", throwable, "extract failed by json.");
        }

        if (model == null) {
            decodeErrorRef.set("gson_decode_failed");
            return null;
        }

        model.trim();
        DecodedConfig config = new DecodedConfig();
        config.setValid(true);
        config.setTime(result.getTimestamp());
        config.setModel(model);
        return config;
    }

}
