// Stand-in for the payments server (it can't be had here, and a server that commands devices and
// takes payments is not rebuilt). One local server, https on 443 and http on 80, answers every
// request the app makes, computing each reply from the request and from stubs/server/data.json.
// The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts stubs/server/keystore.p12.
// Billing answers unpaid: no card is on file and every card is refused, unless a test calls
// acceptCard for a phone.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PaymentsServer {
    static final String DATA = "stubs/server/data.json";
    private static HttpsServer https;
    private static HttpServer http;

    private static JSONObject data;
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> alerts = new HashMap<>();
    private static final Set<String> acceptedCards = new HashSet<>();
    private static final Set<String> storedBilling = new HashSet<>();
    private static final Map<String, JSONObject> issued = new LinkedHashMap<>();
    private static final Map<String, JSONArray> history = new HashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static final Random random = new Random();
    private static int sequence;

    private PaymentsServer() {
    }

    /** Starts the server once per JVM and (re)loads its state from the data file. */
    public static synchronized void start() throws Exception {
        reset();
        if (https != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            keys.load(in, "cleartoken".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "cleartoken".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", PaymentsServer::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", PaymentsServer::handle);
        http.start();
    }

    /** A test's own call: the server can't be reached until the next start. */
    public static synchronized void stop() {
        https.stop(0);
        http.stop(0);
        https = null;
        http = null;
    }

    public static synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        codes.clear();
        alerts.clear();
        acceptedCards.clear();
        storedBilling.clear();
        issued.clear();
        history.clear();
        requests.clear();
    }

    /** A test's own call: this phone's card is accepted and kept on file. */
    public static synchronized void acceptCard(String phone) {
        acceptedCards.add(phone);
        storedBilling.add(phone);
    }

    /** The verification code last sent to this phone, as the user reads it in the SMS. */
    public static synchronized String code(String phone) {
        return codes.get(phone);
    }

    public static synchronized String alerts(String phone) {
        return alerts.get(phone);
    }

    public static synchronized int credits(String phone, String owner) throws JSONException {
        return phone(phone).getJSONObject("credits").optInt(owner, 0);
    }

    public static synchronized int exchangeCents(String phone) throws JSONException {
        return phone(phone).getInt("exchangeCents");
    }

    /** Every request path and query received, oldest first. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The data file's devices, which the device stand-in also shows in scans. */
    public static synchronized JSONObject devices() throws IOException, JSONException {
        if (data == null) reset();
        return data.getJSONObject("devices");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "text/plain";
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod())) {
                query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, String> q = parse(query);
            if (path.startsWith("/AppIconsNew/")) {
                body = icon(path);
                type = "image/png";
            } else {
                body = answer(path, q).getBytes(StandardCharsets.UTF_8);
            }
            synchronized (PaymentsServer.class) {
                requests.add(path + (query == null ? "" : "?" + query));
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception e) {
            e.printStackTrace();
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static synchronized String answer(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/MinAndroid.aspx":
                return data.getString("minVersion");
            case "/NoTransmitPhone.aspx":
                return data.getString("noTransmitPhone");
            case "/VerificationCode/": {
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(q.get("phone"), code);
                return code + " message_id:" + (++sequence);
            }
            case "/ExistingCustomer.aspx":
                return acceptedCards.contains(q.get("phone")) ? "BSC" : "NO";
            case "/MobileBilling.aspx":
                if (!acceptedCards.contains(q.get("phone"))) return "DENIED";
                storedBilling.add(q.get("phone"));
                return "SUCCESS";
            default:
                return services(q);
        }
    }

    private static String services(Map<String, String> q) throws JSONException {
        String func = q.getOrDefault("func", "");
        String phoneNumber = q.containsKey("phone") ? q.get("phone") : phoneFromId(q.get("ID"));
        JSONObject phone = phone(phoneNumber);
        JSONObject device = device(q.get("device"));
        switch (func) {
            case "blacklisted":
                return phone.getBoolean("blacklisted") ? "TRUE" : "FALSE";
            case "validatedPhoneNumber":
                return "TRUE";
            case "alertStatus":
                alerts.put(phoneNumber, q.get("onOff"));
                return "OK";
            case "getCreditsAccounts":
            case "getBalances":
                return accounts(phoneNumber, phone, func.equals("getBalances"));
            case "removeStoredBilling":
                storedBilling.remove(phoneNumber);
                return "OK";
            case "transactionHistory":
                return new JSONObject().put("Transactions", history.getOrDefault(phoneNumber, new JSONArray())).toString();
            case "exchangebalance":
                return phone.has("exchangeCents") ? String.valueOf(phone.getInt("exchangeCents")) : "UNKNOWN";
            case "getAdInfo":
                return "{\"Ad\":\"\"}";
        }
        if (device == null) return "DEVICE_NOT_FOUND";
        switch (func) {
            case "info":
            case "getAllInfo": {
                JSONObject info = new JSONObject(device.toString());
                info.remove("Tiers");
                info.remove("Channels");
                info.put("CreditsBalance", credits(phone, device));
                info.put("ExchangeBalance", phone.optInt("exchangeCents") / 100.0);
                return info.toString();
            }
            case "creditscheck":
                return new JSONObject().put("Credits", credits(phone, device)).toString();
            case "getTiers":
                return new JSONObject().put("Tiers", device.optJSONArray("Tiers")).toString();
            case "chnlinfo":
                return new JSONObject().put("Channels", device.optJSONArray("Channels")).toString();
            case "justAToken":
                return String.format("%08X", (q.get("device").hashCode() & 0x7fffffff) ^ 0x5A5A5A5A);
            case "reset":
                return key(device, "02", 0, 0, 0, false);
            case "exchange": {
                int cents = cents(q.get("fee")) + cents(q.get("tip")) + cents(q.get("donation"));
                if (cents > phone.getInt("exchangeCents")) return "FAIL";
                phone.put("exchangeCents", phone.getInt("exchangeCents") - cents);
                record(phoneNumber, device, 0, 0, String.format("$%.2f", cents / 100.0));
                return "4020";
            }
            case "reversetrans": {
                JSONObject taken = issued.remove(q.get("tkn"));
                if (taken == null) return "UNKNOWN";
                JSONObject credits = phone.getJSONObject("credits");
                credits.put(device.getString("OwnerID"), credits.optInt(device.getString("OwnerID")) + taken.getInt("credits"));
                phone.put("exchangeCents", phone.getInt("exchangeCents") + taken.getInt("cents"));
                record(phoneNumber, device, taken.getInt("credits"), 0, "Reversed");
                return "OK";
            }
            case "buyCreditTier":
                return buy(phoneNumber, phone, device, Integer.parseInt(q.get("credits")), 0,
                        Integer.parseInt(q.get("seconds")) / 60, true);
            case "buyDollarTier": {
                // paid from the exchange balance when it covers the fee, else with the card on file
                int fee = cents(q.get("fee"));
                return buy(phoneNumber, phone, device, 0, fee, Integer.parseInt(q.get("seconds")) / 60,
                        fee <= phone.getInt("exchangeCents"));
            }
        }
        // a purchase: increments of the device (or of a channel, at its fee), with credits or the card on file
        int increments = Integer.parseInt(q.get("increments"));
        int amount = increments * Integer.parseInt(device.getString("Increments"));
        boolean withCredits = "CREDITS".equals(q.get("pr"));
        int fee = q.containsKey("fee") ? cents(q.get("fee")) * increments : cents(device.getString("Fee")) * increments;
        int minutes = device.getString("Units").equals("H") ? amount * 60 : amount;
        return buy(phoneNumber, phone, device, withCredits ? (int) (increments * device.getDouble("CreditFee")) : 0,
                withCredits ? cents(q.get("donation")) : fee, minutes, withCredits);
    }

    /**
     * Spends credits, then the exchange balance at the device's CrRatio (an "EXC" device takes the
     * exchange balance only), or charges the card on file.
     */
    private static String buy(String phoneNumber, JSONObject phone, JSONObject device, int credits, int cents,
                              int amount, boolean withCredits) throws JSONException {
        if (!withCredits) {
            if (!acceptedCards.contains(phoneNumber)) return "DENIED";
            record(phoneNumber, device, 0, 0, String.format("$%.2f", cents / 100.0));
            return key(device, "01", amount, 0, 0, true);
        }
        JSONObject held = phone.getJSONObject("credits");
        String owner = device.getString("OwnerID");
        int fromCredits = device.getString("ExchangeYN").equals("EXC") ? 0 : Math.min(credits, held.optInt(owner));
        int fromExchange = (int) Math.round((credits - fromCredits) * device.getDouble("CrRatio") * 100) + cents;
        if (fromExchange > phone.getInt("exchangeCents")) return "DISPLAY: Not enough credits or exchange balance.";
        held.put(owner, held.optInt(owner) - fromCredits);
        phone.put("exchangeCents", phone.getInt("exchangeCents") - fromExchange);
        record(phoneNumber, device, 0, credits, "");
        return key(device, "01", amount, fromCredits, fromExchange, true);
    }

    /**
     * An activation key as the device takes it: 40, the command, the channel, the time bought
     * (hours and minutes for a meter, otherwise the count) in two bytes, then a sequence number
     * and a checksum, 20 hex characters in all.
     */
    private static String key(JSONObject device, String command, int amount, int credits, int cents,
                              boolean keep) throws JSONException {
        int time = device.getString("Type").equals("M") ? (amount / 60) << 8 | (amount % 60) : amount;
        String body = "40" + command + "00" + String.format("%04X%08X", time & 0xFFFF, ++sequence);
        int sum = 0;
        for (int i = 0; i < body.length(); i += 2) sum += Integer.parseInt(body.substring(i, i + 2), 16);
        String key = body + String.format("%02X", sum & 0xFF);
        if (keep) issued.put(key, new JSONObject().put("credits", credits).put("cents", cents));
        return key;
    }

    private static String accounts(String phoneNumber, JSONObject phone, boolean withBilling) throws JSONException {
        JSONArray accounts = new JSONArray();
        JSONObject credits = phone.getJSONObject("credits");
        for (String owner : credits.keySet()) {
            accounts.put(new JSONObject().put("OwnerID", owner).put("Credits", credits.getInt(owner))
                    .put("URL", "www.store.example/" + owner.toLowerCase()));
        }
        accounts.put(new JSONObject().put("OwnerID", "CLEAR TOKEN EXCHANGE").put("Credits", phone.optInt("exchangeCents"))
                .put("URL", ""));
        if (withBilling && storedBilling.contains(phoneNumber)) {
            accounts.put(new JSONObject().put("OwnerID", "SAVED REFNUM").put("Credits", 0).put("URL", ""));
        }
        return new JSONObject().put("Accounts", accounts).toString();
    }

    private static void record(String phoneNumber, JSONObject device, int added, int removed, String fee)
            throws JSONException {
        history.computeIfAbsent(phoneNumber, p -> new JSONArray()).put(new JSONObject()
                .put("DT", new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date()))
                .put("DEVICE_ID", device.getString("DeviceId")).put("ADDED", String.valueOf(added))
                .put("REMOVED", String.valueOf(removed)).put("Fee", fee));
    }

    private static int credits(JSONObject phone, JSONObject device) throws JSONException {
        return phone.getJSONObject("credits").optInt(device.getString("OwnerID"), 0);
    }

    private static int cents(String dollars) {
        if (dollars == null || dollars.isEmpty()) return 0;
        return (int) Math.round(Double.parseDouble(dollars.replace("$", "")) * 100);
    }

    /** The phone behind KeyGenerator's ID: the digits reversed, divided by 1151. */
    static String phoneFromId(String id) {
        if (id == null) return "";
        return String.valueOf(Long.parseLong(new StringBuilder(id).reverse().toString()) / 1151);
    }

    private static JSONObject phone(String phoneNumber) throws JSONException {
        JSONObject phones = data.getJSONObject("phones");
        if (!phones.has(phoneNumber)) {
            phones.put(phoneNumber, new JSONObject().put("blacklisted", false).put("credits", new JSONObject())
                    .put("exchangeCents", 0));
        }
        return phones.getJSONObject(phoneNumber);
    }

    /** A device of the data file, its fields laid over the defaults, or null for an unknown name. */
    static JSONObject device(String name) throws JSONException {
        if (name == null || !data.getJSONObject("devices").has(name.trim())) return null;
        JSONObject device = new JSONObject(data.getJSONObject("defaults").toString());
        JSONObject own = data.getJSONObject("devices").getJSONObject(name.trim());
        for (String field : own.keySet()) device.put(field, own.get(field));
        device.put("DeviceId", name.trim());
        if (device.getString("Name").isEmpty()) device.put("Name", name.trim());
        return device;
    }

    /** A test's own call: the lowest app version the server accepts. */
    public static synchronized void minVersion(String version) throws JSONException {
        data.put("minVersion", version);
    }

    /** A device's field as a test sets it up, e.g. the exchange prompts of an exchange terminal. */
    public static synchronized void set(String name, String field, Object value) throws JSONException {
        data.getJSONObject("devices").getJSONObject(name).put(field, value);
    }

    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
