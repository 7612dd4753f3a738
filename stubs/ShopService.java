/*
 * Stand-in for the shop's HTTP service (stock/* and retail/*), which cannot be had here.
 * It serves the protocol that MainActivity speaks from the small data in stubs/shop.json,
 * on 127.0.0.1 and a free port, and keeps what is posted in memory while it runs.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads units, goods and documents from the JSON file once and indexes every barcode in a sorted
 * map. Each request goes to handle, which wants an Authorization header starting with "Basic ",
 * reads the body as a JSON object and passes the path after /hs/ to the synchronized answer. An
 * unknown path gives 404, any RuntimeException (such as a malformed body or a missing count) gives
 * 400, and the rest give 200 with the result as JSON. Accepted recount and delivery lines are kept
 * in posted under the document guid and session Ид, so a later post with the same pair replaces
 * the earlier one. Barcode paging returns up to count entries that sort after the given barcode.
 * The revaluation list holds the goods in stock at the unit whose price differs from their label;
 * posting revalued goods checks every barcode first and then sets each label to the price, so
 * those goods drop out of that list.
 */
public class ShopService {

    static class Unit { String guid, name; }

    static class Good {
        String guid, name, kind;
        List<String> barcodes;
        double label, price;
        Map<String, Integer> stock;
    }

    static class Document { String guid, kind, number, date, comment; }

    static class Data {
        List<Unit> units;
        List<Good> goods;
        List<Document> documents;
    }

    final Gson gson = new Gson();
    final Data data;
    final TreeMap<String, Good> byBarcode = new TreeMap<>();
    final HttpServer server;

    /** document guid -> (session Ид -> the lines posted under it) */
    public final Map<String, Map<String, JsonArray>> posted = new HashMap<>();

    public ShopService(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        for (Good good : data.goods) {
            for (String barcode : good.barcodes) {
                byBarcode.put(barcode, good);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** base_path for the app */
    public String basePath() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/hs/";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            status = 401;
            answer = "{}";
        } else {
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                Object result = answer(exchange.getRequestURI().getPath().replaceFirst("^/hs/", ""), body);
                if (result == null) {
                    status = 404;
                    result = new JsonObject();
                }
                answer = gson.toJson(result);
            } catch (RuntimeException e) {
                status = 400;
                answer = "{}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized Object answer(String path, JsonObject body) {
        switch (path) {
            case "stock/getInvList": return documents("recount");
            case "stock/getDeliveryCheckList": return documents("delivery");
            case "stock/postInvList": return postLines("recount", body);
            case "stock/postDeliveryCheckList": return postLines("delivery", body);
            case "stock/getAllBarcodesCount": return barcodesAfter(string(body, "barcode"), body.get("count").getAsInt());
            case "retail/getUnitsList": return retail(null, "units", data.units);
            case "retail/getGoodsForRevaluation": return goodsForRevaluation(string(body, "guid"));
            case "retail/getGoodForRevaluationByBarcode": return goodByBarcode(string(body, "barcode"));
            case "retail/postRevaluatedGoods": return revalued(body);
            case "retail/getGoodPriceInfo": return priceInfo(string(body, "barcode"));
            default: return null;
        }
    }

    static String string(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    List<Map<String, String>> documents(String kind) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Document d : data.documents) {
            if (d.kind.equals(kind)) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("Представление", (kind.equals("recount") ? "Пересчет товаров " : "Сверка поставки ") + d.number + " от " + d.date);
                row.put("xmlid", d.guid);
                row.put("Комментарий", d.comment);
                list.add(row);
            }
        }
        return list;
    }

    Map<String, Object> postLines(String kind, JsonObject body) {
        String error = "";
        String docGuid = string(body, "Пересчет");
        Document doc = null;
        for (Document d : data.documents) {
            if (d.kind.equals(kind) && d.guid.equals(docGuid)) {
                doc = d;
            }
        }
        JsonArray lines = body.getAsJsonArray("товары");
        if (doc == null) {
            error = "Документ не найден: " + docGuid;
        } else {
            for (JsonElement line : lines) {
                String goodGuid = string(line.getAsJsonObject(), "xmlid");
                if (good(goodGuid) == null) {
                    error = "Товар не найден: " + goodGuid;
                }
            }
        }
        if (error.isEmpty()) {
            posted.computeIfAbsent(docGuid, k -> new LinkedHashMap<>()).put(string(body, "Ид"), lines);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Ошибка", !error.isEmpty());
        answer.put("ТекстОшибки", error);
        return answer;
    }

    Good good(String guid) {
        for (Good g : data.goods) {
            if (g.guid.equals(guid)) {
                return g;
            }
        }
        return null;
    }

    List<Map<String, String>> barcodesAfter(String last, int count) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, Good> e : byBarcode.tailMap(last, false).entrySet()) {
            if (list.size() >= count) {
                break;
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("barcode", e.getKey());
            row.put("good", e.getValue().name);
            row.put("goodkind", e.getValue().kind);
            row.put("guid", e.getValue().guid);
            list.add(row);
        }
        return list;
    }

    /** a retail answer: Error, ErrorDes and, where it has one, its list */
    static Map<String, Object> retail(String error, String name, Object list) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Error", error != null);
        answer.put("ErrorDes", error == null ? "" : error);
        if (name != null) {
            answer.put(name, list);
        }
        return answer;
    }

    Unit unit(String guid) {
        for (Unit u : data.units) {
            if (u.guid.equals(guid)) {
                return u;
            }
        }
        return null;
    }

    Map<String, Object> goodsForRevaluation(String unitGuid) {
        if (unit(unitGuid) == null) {
            return retail("Подразделение не найдено: " + unitGuid, "goods", new ArrayList<>());
        }
        List<Map<String, Object>> goods = new ArrayList<>();
        for (Good g : data.goods) {
            int count = g.stock.getOrDefault(unitGuid, 0);
            if (count > 0 && g.price != g.label) {
                goods.add(labelled(g, g.barcodes.get(0), count));
            }
        }
        return retail(null, "goods", goods);
    }

    Map<String, Object> goodByBarcode(String barcode) {
        List<Map<String, Object>> goods = new ArrayList<>();
        Good g = byBarcode.get(barcode);
        if (g != null) {
            goods.add(labelled(g, barcode, totalStock(g)));
        }
        return retail(null, "goods", goods);
    }

    static int totalStock(Good g) {
        int total = 0;
        for (int n : g.stock.values()) {
            total += n;
        }
        return total;
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** a good with its two labels: 48*70 (384 x 559 dots) and 43*25 (344 x 200 dots) */
    static Map<String, Object> labelled(Good g, String barcode, int count) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("barCode", barcode);
        item.put("good", g.name);
        item.put("property", g.kind);
        item.put("count", count);
        item.put("countScanned", 0);
        item.put("ZPL", "^XA^CI28^PW384^LL559"
                + "^FO20,30^A0N,34,34^FB344,3,0,L^FD" + g.name + "^FS"
                + "^FO20,150^A0N,26,26^FB344,2,0,L^FD" + g.kind + "^FS"
                + "^FO20,230^A0N,90,90^FD" + money(g.price) + "^FS"
                + "^FO40,380^BY2^BCN,100,Y,N,N^FD" + barcode + "^FS^XZ");
        item.put("ZPLsmall", "^XA^CI28^PW344^LL200"
                + "^FO10,10^A0N,22,22^FB324,2,0,L^FD" + g.name + " " + g.kind + "^FS"
                + "^FO10,62^A0N,50,50^FD" + money(g.price) + "^FS"
                + "^FO10,120^BY1^BCN,50,Y,N,N^FD" + barcode + "^FS^XZ");
        return item;
    }

    Map<String, Object> revalued(JsonObject body) {
        String unitGuid = string(body, "unitguid");
        if (unit(unitGuid) == null) {
            return retail("Подразделение не найдено: " + unitGuid, null, null);
        }
        List<Good> relabelled = new ArrayList<>();
        for (JsonElement line : body.getAsJsonArray("goods")) {
            String barcode = string(line.getAsJsonObject(), "barCode");
            Good g = byBarcode.get(barcode);
            if (g == null) {
                return retail("Товар не найден: " + barcode, null, null);
            }
            relabelled.add(g);
        }
        for (Good g : relabelled) {
            g.label = g.price;
        }
        return retail(null, null, null);
    }

    Map<String, Object> priceInfo(String barcode) {
        List<Map<String, String>> info = new ArrayList<>();
        Good g = byBarcode.get(barcode);
        if (g != null) {
            info.add(nameValue("Товар", g.name));
            info.add(nameValue("Характеристика", g.kind));
            info.add(nameValue("Цена", money(g.price)));
            info.add(nameValue("Цена на этикетке", money(g.label)));
            for (Unit u : data.units) {
                info.add(nameValue("Остаток: " + u.name, Integer.toString(g.stock.getOrDefault(u.guid, 0))));
            }
        }
        return retail(null, "info", info);
    }

    static Map<String, String> nameValue(String name, String value) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("value", value);
        return row;
    }
}
