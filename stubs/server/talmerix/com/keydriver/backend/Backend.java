/*
 * Stand-in for the KeyDriver backend, a server that can't be had here: an HTTP server on a
 * loopback port serving the calls the app makes under /api/v2/, with its state in memory. Every
 * answer is HTTP 200 with the envelope {status, message, data} (and extra for driver/orders); the
 * outcome is in status. The token comes as the Basic auth user name. The SMS gateway is stood in
 * for by printing the sign-in code, which a test's own call can also read. Balances start at 0
 * and only a test's own call tops one up.
 */
package talmerix.com.keydriver.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

public class Backend {

    private static final String ROOT = "/api/v2/";
    /** Tariff n: {price, seconds of paid time}. */
    private static final long[][] TARIFS = {{100, 86400}, {500, 7 * 86400}, {1500, 30 * 86400}};
    private static final String PAYMENT_PAGE = "<html><body><h3>Как пополнить баланс</h3>"
            + "<p>Пополните баланс через терминал оплаты, указав ваш ID водителя.</p>"
            + "<p>Затем купите тариф: пока он действует, вы видите телефоны клиентов.</p></body></html>";

    /** A user of the app; the same person may act as client and as driver. */
    public static class Account {
        public int id;
        public String username;
        public String token;
        public String name;
        public String car_model;
        public String car_color;
        public String car_number;
        public String registration_id;
        public Double lat;
        public Double lon;
        public long balance;
        public long paidUntil;
        public boolean driver;

        long driverTime() {
            return Math.max(0, paidUntil - now());
        }
    }

    public static class Trip {
        public Account client;
        public Account driver;
        public String source;
        public String destination;
        public String price;
        public String description;
        public long created;
        public long updated;
        /** free, taken or rejected */
        public String status = "free";
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<Trip> trips = new ArrayList<>();
    /** The test's own switch: while set, every call fails with HTTP 503. */
    public volatile boolean down;

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The test's own calls.

    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized Account account(String phone) {
        return accounts.get(phone);
    }

    public synchronized List<Trip> trips() {
        return new ArrayList<>(trips);
    }

    public synchronized void topUp(String phone, long amount) {
        accounts.get(phone).balance += amount;
    }

    /** A driver on another device, signed in and standing at lat, lon. */
    public synchronized Account addDriver(String phone, String name, double lat, double lon) {
        Account driver = newAccount(phone);
        driver.name = name;
        driver.driver = true;
        driver.lat = lat;
        driver.lon = lon;
        return driver;
    }

    /** A free order placed from another device. */
    public synchronized Trip placeOrder(String phone, String source, String price) {
        return newTrip(accounts.containsKey(phone) ? accounts.get(phone) : newAccount(phone),
                source, "", price, "");
    }

    private Trip newTrip(Account client, String source, String destination, String price, String description) {
        Trip trip = new Trip();
        trip.client = client;
        trip.source = source;
        trip.destination = destination;
        trip.price = price;
        trip.description = description;
        trip.created = trip.updated = now();
        trips.add(trip);
        return trip;
    }

    private Account newAccount(String phone) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.username = phone;
        accounts.put(phone, account);
        return account;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // Form decoding, as a web server does: "+" is a space, "%2B" a plus.
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = uri.getPath().substring(ROOT.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Object reply;
        synchronized (this) {
            reply = answer(path, query, body, auth);
        }
        boolean page = reply instanceof String;
        byte[] out = (page ? (String) reply : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (page ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String path, Map<String, String> q, String body, String auth) {
        if (path.equals("info/payment")) {
            return PAYMENT_PAGE;
        }
        if (path.equals("register/user")) {
            return register(q.get("username"), q.get("code"));
        }
        Account me = caller(auth);
        if (me == null) {
            return envelope(401, "Неизвестный токен", null);
        }
        switch (path) {
            case "token/check":
            case "user":
                return ok(user(me, true));
            case "user/update":
                return updateUser(me, body);
            case "geo/location":
                me.lat = Double.valueOf(q.get("lat"));
                me.lon = Double.valueOf(q.get("lon"));
                return ok(null);
            case "client/orders":
                return createOrder(me, body);
            case "client/orders/my":
                return ok(orders(t -> t.client == me));
            case "client/drivers":
                return drivers();
            case "client/driver/current":
                return currentDriver(me);
            case "client/order/refresh":
            case "client/order/raise":
            case "client/order/reject":
            case "client/order/accept":
                return changeOrder(me, path.substring("client/order/".length()), q.get("phone"));
            case "client/call/check":
                Account calling = accounts.get(q.get("phone"));
                return calling != null && calling.driver
                        ? ok(user(calling, true)) : envelope(404, "Это не водитель", null);
            case "driver/orders":
                return freeOrders(me, q);
            case "driver/orders/my":
                me.driver = true;
                return ok(orders(t -> t.driver == me));
            case "driver/payment/buy":
                return buy(me, q.get("tarif"));
            default:
                return envelope(404, "Нет такого вызова: " + path, null);
        }
    }

    private Map<String, Object> register(String phone, String code) {
        if (phone == null || phone.isEmpty()) {
            return envelope(400, "Укажите номер телефона", null);
        }
        if (code == null) {
            String newCode = String.format("%04d", random.nextInt(10000));
            codes.put(phone, newCode);
            System.out.println("SMS to " + phone + ": code " + newCode);
            return ok(null);
        }
        if (!code.equals(codes.get(phone))) {
            return envelope(403, "Неверный код", null);
        }
        codes.remove(phone);
        Account account = accounts.containsKey(phone) ? accounts.get(phone) : newAccount(phone);
        account.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> user = user(account, true);
        user.put("token", account.token);
        return ok(user);
    }

    private Account caller(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        String token = credentials.substring(0, Math.max(0, credentials.indexOf(':')));
        for (Account account : accounts.values()) {
            if (token.equals(account.token)) {
                return account;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> updateUser(Account me, String body) {
        Map<String, Object> fields = gson.fromJson(body, Map.class);
        if (fields.containsKey("name")) me.name = (String) fields.get("name");
        if (fields.containsKey("car_model")) me.car_model = (String) fields.get("car_model");
        if (fields.containsKey("car_color")) me.car_color = (String) fields.get("car_color");
        if (fields.containsKey("car_number")) me.car_number = (String) fields.get("car_number");
        if (fields.containsKey("registration_id")) me.registration_id = (String) fields.get("registration_id");
        return ok(user(me, true));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> createOrder(Account me, String body) {
        Map<String, Object> fields = gson.fromJson(body, Map.class);
        String source = (String) fields.get("source");
        if (source == null || source.isEmpty()) {
            return envelope(400, "Укажите, откуда ехать", null);
        }
        Trip trip = newTrip(me, source, (String) fields.get("destination"),
                (String) fields.get("price"), (String) fields.get("description"));
        return ok(order(trip, true));
    }

    private Map<String, Object> drivers() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.driver && account.lat != null && account.lon != null) {
                list.add(user(account, true));
            }
        }
        return ok(list);
    }

    private Trip current(Account me, String status) {
        for (int i = trips.size() - 1; i >= 0; i--) {
            Trip trip = trips.get(i);
            if (trip.client == me && trip.status.equals(status)) {
                return trip;
            }
        }
        return null;
    }

    private Map<String, Object> currentDriver(Account me) {
        Trip trip = current(me, "taken");
        List<Map<String, Object>> list = new ArrayList<>();
        if (trip != null) {
            list.add(user(trip.driver, true));
        }
        return ok(list);
    }

    private Map<String, Object> changeOrder(Account me, String change, String phone) {
        Trip trip = current(me, "free");
        if (trip == null) {
            return envelope(404, "Нет текущего заказа", null);
        }
        switch (change) {
            case "raise":
                String price = trip.price == null ? "" : trip.price.trim();
                trip.price = String.valueOf((price.isEmpty() ? 0 : Long.parseLong(price)) + 10);
                break;
            case "reject":
                trip.status = "rejected";
                break;
            case "accept":
                Account driver = accounts.get(phone);
                if (driver == null || !driver.driver) {
                    return envelope(404, "Это не водитель", null);
                }
                trip.driver = driver;
                trip.status = "taken";
                break;
        }
        trip.updated = now();
        return ok(order(trip, true));
    }

    private Map<String, Object> freeOrders(Account me, Map<String, String> q) {
        me.driver = true;
        double lat = parse(q.get("lat"));
        double lon = parse(q.get("lon"));
        // 0,0 is the app's "no fix yet".
        if (lat != 0 || lon != 0) {
            me.lat = lat;
            me.lon = lon;
        }
        long after = (long) parse(q.get("time"));
        List<Trip> fresh = new ArrayList<>();
        for (Trip trip : trips) {
            if (trip.status.equals("free") && trip.updated > after) {
                fresh.add(trip);
            }
        }
        // Oldest first: the app keeps the last one's time as its cursor.
        fresh.sort(Comparator.comparingLong(t -> t.updated));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Trip trip : fresh) {
            list.add(order(trip, me.driverTime() > 0));
        }
        Map<String, Object> reply = ok(list);
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("driver_time", me.driverTime());
        reply.put("extra", extra);
        return reply;
    }

    private Map<String, Object> buy(Account me, String tarif) {
        int n = (int) parse(tarif);
        if (n < 1 || n > TARIFS.length) {
            return envelope(404, "Нет такого тарифа", null);
        }
        long price = TARIFS[n - 1][0];
        if (me.balance < price) {
            return envelope(402, "Недостаточно средств на балансе", null);
        }
        me.balance -= price;
        me.paidUntil = Math.max(me.paidUntil, now()) + TARIFS[n - 1][1];
        return ok(null);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** Newest first. */
    private List<Map<String, Object>> orders(Predicate<Trip> mine) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = trips.size() - 1; i >= 0; i--) {
            if (mine.test(trips.get(i))) {
                list.add(order(trips.get(i), true));
            }
        }
        return list;
    }

    private static Map<String, Object> user(Account a, boolean phoneShown) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        if (phoneShown) user.put("username", a.username);
        user.put("name", a.name);
        user.put("car_model", a.car_model);
        user.put("car_color", a.car_color);
        user.put("car_number", a.car_number);
        user.put("lat", a.lat);
        user.put("lon", a.lon);
        user.put("balance", a.balance);
        user.put("driver_time", a.driverTime());
        return user;
    }

    private static Map<String, Object> order(Trip t, boolean phoneShown) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("source", t.source);
        order.put("destination", t.destination);
        order.put("price", t.price);
        order.put("description", t.description);
        order.put("created_at", String.valueOf(t.created));
        order.put("updated_at", String.valueOf(t.updated));
        order.put("client", user(t.client, phoneShown));
        return order;
    }

    private static Map<String, Object> ok(Object data) {
        return envelope(200, "OK", data);
    }

    private static Map<String, Object> envelope(int status, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }
}
