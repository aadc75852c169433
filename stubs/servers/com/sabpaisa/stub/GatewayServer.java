/*
 * A stand-in for the payment gateway's server (the one app/network/SabPaisaApi talks to), for tests and local runs.
 * It moves no money: every transaction stays unpaid, and its status FAILED, unless a test's own call to
 * markPaid(id) marks it paid. Its merchant, pay modes, fee slabs, donations, card BINs and UPI handles come from
 * gateway-paymodes.json beside it. The QR it draws is a plain picture of the payment link's bits, not a scannable code;
 * a card brand's logo is a plain tile in the brand's colour with its code written on it.
 */
package com.sabpaisa.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class GatewayServer {

    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1000000);

    /** Marks paid the transaction with this client or gateway transaction id (before or after it is made). */
    public static void markPaid(String txnId) {
        PAID.add(txnId);
    }

    private final JsonObject data;
    private final JsonObject merchant;
    private final Map<String, Txn> txns = new ConcurrentHashMap<>();      // by clientTxnId
    private final Map<String, Attempt> attempts = new ConcurrentHashMap<>(); // by sabpaisaTxnId
    private HttpServer server;
    private String base;

    private static class Txn {
        final Map<String, String> request;
        Attempt last;
        Txn(Map<String, String> request) { this.request = request; }
    }

    private static class Attempt {
        final Txn txn; final String spTxnId; final JsonObject paymode; final String bankName; final double paidAmount; final String upiLink;
        Attempt(Txn txn, String spTxnId, JsonObject paymode, String bankName, double paidAmount, String upiLink) {
            this.txn = txn; this.spTxnId = spTxnId; this.paymode = paymode; this.bankName = bankName; this.paidAmount = paidAmount;
            this.upiLink = upiLink;
        }
    }

    public GatewayServer() {
        try (InputStream in = GatewayServer.class.getResourceAsStream("/gateway-paymodes.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        merchant = data.getAsJsonObject("merchant");
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL, ending with "/". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/sabPaisaInit")) init(ex, query(body));
            else if (path.endsWith("/getPaymodeDetails")) paymodeDetails(ex, query(ex.getRequestURI().getRawQuery()));
            else if (path.endsWith("/getCardBrands/")) json(ex, 200, cardBrands());
            else if (path.contains("/cardLogo/")) brandLogo(ex, path.substring(path.lastIndexOf('/') + 1).replace(".png", ""));
            else if (path.endsWith("/getByBinCode/")) binLookup(ex, JsonParser.parseString(body).getAsJsonObject());
            else if (path.endsWith("/vpa/validate")) json(ex, 200, vpaCheck(JsonParser.parseString(body).getAsJsonObject()));
            else if (path.endsWith("/getTxnStatusByClientxnId")) status(ex, JsonParser.parseString(body).getAsJsonObject());
            else if (path.endsWith("/confirmintentupi")) confirm(ex, JsonParser.parseString(body).getAsJsonObject(), false);
            else if (path.endsWith("/confirmCardTransaction") || path.endsWith("/confirmNbTransaction")
                    || path.endsWith("/confirmCashTransaction") || path.endsWith("/walletRequest")
                    || path.endsWith("/upItransaction") || path.endsWith("/confirmBqr"))
                confirm(ex, JsonParser.parseString(body).getAsJsonObject(), true);
            else if (path.endsWith("/intentupi/")) intentLinks(ex, JsonParser.parseString(body).getAsJsonObject());
            else if (path.endsWith("/bank")) bankPage(ex, query(ex.getRequestURI().getRawQuery()));
            else if (path.endsWith("/sdkCallback"))
                send(ex, 200, "text/html", "<html><body>Payment finished.</body></html>".getBytes(StandardCharsets.UTF_8));
            else json(ex, 404, error("No such path: " + path));
        } catch (RuntimeException | GeneralSecurityException e) {
            json(ex, 400, error("Bad request: " + e.getMessage()));
        }
    }

    // --- init and details -------------------------------------------------------------------------------------

    private void init(HttpExchange ex, Map<String, String> form) throws IOException, GeneralSecurityException {
        if (!str(merchant, "clientCode").equals(form.get("clientCode"))) {
            json(ex, 400, error("Unknown client code"));
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(str(merchant, "authKey").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(str(merchant, "authIV").getBytes(StandardCharsets.UTF_8)));
        String plain = new String(cipher.doFinal(Base64.getDecoder().decode(form.get("encData"))), StandardCharsets.UTF_8);
        Map<String, String> request = query(plain);
        double amount = Double.parseDouble(request.get("amount"));
        if (amount <= 0) throw new IllegalArgumentException("amount");
        String clientTxnId = request.computeIfAbsent("clientTxnId", k -> "TXN" + SEQ.incrementAndGet());
        txns.put(clientTxnId, new Txn(request));
        JsonObject out = new JsonObject();
        out.addProperty("status", "SUCCESS");
        out.addProperty("clientCode", form.get("clientCode"));
        out.addProperty("clientTxnId", clientTxnId);
        json(ex, 200, out);
    }

    private void paymodeDetails(HttpExchange ex, Map<String, String> q) throws IOException {
        Txn txn = txns.get(String.valueOf(q.get("clientTxnId")));
        if (txn == null || !str(merchant, "clientCode").equals(q.get("clientCode"))) {
            json(ex, 404, error("Unknown transaction"));
            return;
        }
        Map<String, String> r = txn.request;
        JsonObject out = new JsonObject();
        for (String k : new String[] {"clientId", "clientName", "clientCode", "amountType", "isVpaVerify", "donationFlag"})
            out.add(k, merchant.get(k));
        out.addProperty("clientTxnid", r.get("clientTxnId"));
        out.addProperty("requestAmount", Double.parseDouble(r.get("amount")));
        out.addProperty("payerName", orNa(r.get("payerName")));
        out.addProperty("payerEmail", orNa(r.get("payerEmail")));
        out.addProperty("payerMobNumber", orNa(r.get("payerMobile")));
        out.addProperty("donationAmount", 0.0);
        out.add("donationList", data.get("donationList").deepCopy());
        out.add("donationSelectedIndex", new JsonArray());
        out.add("activeMapping", data.get("activeMapping").deepCopy());
        json(ex, 200, out);
    }

    // --- cards and UPI ids ------------------------------------------------------------------------------------

    private JsonObject cardBrands() {
        JsonArray list = new JsonArray();
        for (String code : data.getAsJsonObject("cardBrands").keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("card_brand_code", code);
            o.addProperty("logo_url", base + "SabPaisa/cardLogo/" + code + ".png");
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("cardBrands", list);
        return out;
    }

    /** The brand's logo: its code in white on a tile of the brand's colour. */
    private void brandLogo(HttpExchange ex, String code) throws IOException {
        JsonElement colour = data.getAsJsonObject("cardBrands").get(code);
        if (colour == null) {
            json(ex, 404, error("No such card brand"));
            return;
        }
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour.getAsString()));
        g.fillRect(0, 0, 128, 64);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        FontMetrics m = g.getFontMetrics();
        g.drawString(code, (128 - m.stringWidth(code)) / 2, (64 + m.getAscent() - m.getDescent()) / 2);
        g.dispose();
        send(ex, 200, "image/png", png(img));
    }

    private void binLookup(HttpExchange ex, JsonObject req) throws IOException {
        String number = str(req, "cardNo").replace(" ", "");
        JsonObject best = null;
        for (JsonElement e : data.getAsJsonArray("bins")) {
            String prefix = str(e.getAsJsonObject(), "prefix");
            if (number.startsWith(prefix) && (best == null || prefix.length() > str(best, "prefix").length()))
                best = e.getAsJsonObject();
        }
        if (best == null || number.length() < 6) {
            json(ex, 404, error("Not found."));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("card_Bin", number.substring(0, 6));
        out.addProperty("card_Brand", str(best, "brand"));
        out.addProperty("card_Brand_Code", str(best, "brand"));
        out.addProperty("card_Type_Code", str(best, "type"));
        out.addProperty("card_Type", "CC".equals(str(best, "type")) ? "CREDIT" : "DEBIT");
        out.addProperty("issuer_Bank", str(best, "bank"));
        json(ex, 200, out);
    }

    private JsonObject vpaCheck(JsonObject req) {
        String vpa = str(req, "vpa");
        String[] parts = vpa.split("@", -1);
        boolean valid = parts.length == 2 && parts[0].matches("[A-Za-z0-9._-]{2,}")
                && data.getAsJsonArray("vpaHandles").contains(new JsonPrimitive(parts[1].toLowerCase(Locale.ROOT)));
        JsonObject out = new JsonObject();
        out.addProperty("vpa", vpa);
        out.addProperty("valid", valid);
        return out;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (d < 0 || d > 9) return false;
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return digits.length() >= 12 && sum % 10 == 0;
    }

    // --- confirm calls, bank page, status ---------------------------------------------------------------------

    private void confirm(HttpExchange ex, JsonObject req, boolean withBankPage) throws IOException {
        Txn txn = txns.get(str(req, "clientTxnId"));
        if (txn == null || !str(merchant, "clientCode").equals(str(req, "clientCode"))) {
            json(ex, 400, error("Unknown transaction"));
            return;
        }
        JsonObject payMode = req.has("payMode") && req.get("payMode").isJsonObject() ? req.getAsJsonObject("payMode") : null;
        JsonObject mapping = payMode == null ? null : mappingOf(payMode.get("paymodeId").getAsInt());
        if (mapping == null) {
            json(ex, 400, error("This payment mode is not available."));
            return;
        }
        JsonObject card = req.has("cardBean") && req.get("cardBean").isJsonObject() ? req.getAsJsonObject("cardBean") : null;
        if (card != null) {
            String problem = cardProblem(card);
            if (problem != null) {
                json(ex, 400, error(problem));
                return;
            }
        }
        if (payMode.get("paymodeId").getAsInt() == 6 && !vpaCheck(vpaBody(str(req, "udf1"))).get("valid").getAsBoolean()) {
            json(ex, 400, error("Invalid UPI id."));
            return;
        }
        double paid = req.has("paidAmount") ? req.get("paidAmount").getAsDouble() : Double.parseDouble(txn.request.get("amount"));
        String spTxnId = "SP" + SEQ.incrementAndGet();
        // UPI links percent-encode their values (a space is %20, not a form's '+').
        String link = "upi://pay?pa=" + str(merchant, "vpa") + "&pn=" + enc(str(merchant, "clientName")).replace("+", "%20")
                + "&mc=" + str(merchant, "mcc") + "&tr=" + spTxnId + "&tn=" + enc(txn.request.get("clientTxnId")).replace("+", "%20")
                + "&am=" + String.format(Locale.ROOT, "%.2f", paid) + "&cu=INR";
        Attempt a = new Attempt(txn, spTxnId, mapping.getAsJsonObject("paymode"), str(req.getAsJsonObject("endPoint"), "bankName"), paid, link);
        attempts.put(spTxnId, a);
        txn.last = a;
        JsonObject out = new JsonObject();
        out.addProperty("clientTxnId", txn.request.get("clientTxnId"));
        out.addProperty("sabpaisaTxnId", spTxnId);
        out.addProperty("clientCode", str(merchant, "clientCode"));
        out.addProperty("clientName", str(merchant, "clientName"));
        out.addProperty("txnAmount", paid);
        out.addProperty("mid", str(merchant, "mid"));
        if (withBankPage) out.addProperty("bankUrl", base + "SabPaisa/bank?spTxnId=" + spTxnId);
        else out.addProperty("epUrl", base + "intentupi");
        json(ex, 200, out);
    }

    private static String cardProblem(JsonObject card) {
        if (!luhn(str(card, "cardNumber"))) return "The card number is not valid.";
        if (!str(card, "cvv").matches("\\d{3}")) return "The CVV is not valid.";
        int month = Integer.parseInt(str(card, "expiryMonth"));
        int year = 2000 + Integer.parseInt(str(card, "expiryYear"));
        YearMonth now = YearMonth.now();
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(now)) return "The card has expired.";
        return null;
    }

    private void intentLinks(HttpExchange ex, JsonObject req) throws IOException {
        Attempt a = attempts.get(str(req, "sabpaisaTxnId"));
        if (a == null) {
            json(ex, 400, error("Unknown transaction"));
            return;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> app : data.getAsJsonObject("upiApps").entrySet())
            out.addProperty(app.getKey(), app.getValue().getAsString() + a.upiLink.substring(a.upiLink.indexOf('?')));
        json(ex, 200, out);
    }

    /** The result as the gateway tells it: paid or not, at the moment of asking. */
    private Map<String, String> result(Attempt a) {
        Map<String, String> r = a.txn.request;
        boolean paid = PAID.contains(r.get("clientTxnId")) || PAID.contains(a.spTxnId);
        Map<String, String> out = new LinkedHashMap<>();
        out.put("status", paid ? "SUCCESS" : "FAILED");
        out.put("statusCode", paid ? "0000" : "0300");
        out.put("clientTxnId", r.get("clientTxnId"));
        out.put("sabpaisaTxnId", a.spTxnId);
        out.put("amount", String.format(Locale.ROOT, "%.2f", Double.parseDouble(r.get("amount"))));
        out.put("paidAmount", String.format(Locale.ROOT, "%.2f", a.paidAmount));
        out.put("amountType", str(merchant, "amountType"));
        out.put("clientCode", str(merchant, "clientCode"));
        out.put("payerName", orNa(r.get("payerName")));
        out.put("payerEmail", orNa(r.get("payerEmail")));
        out.put("payerMobile", orNa(r.get("payerMobile")));
        out.put("bankTxnId", paid ? "BK" + a.spTxnId.substring(2) : "NA");
        out.put("transDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        out.put("paymentMode", str(a.paymode, "paymodeName"));
        out.put("bankName", a.bankName);
        out.put("sabpaisaMessage", paid ? "Transaction successful" : "Payment not received");
        return out;
    }

    private void bankPage(HttpExchange ex, Map<String, String> q) throws IOException {
        Attempt a = attempts.get(String.valueOf(q.get("spTxnId")));
        if (a == null) {
            send(ex, 404, "text/html", "<html><body>Unknown transaction</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html;
        if (a.paymode.get("paymodeId").getAsInt() == 8 && !q.containsKey("done")) {
            // The QR page shows the picture and moves on to the result after a minute.
            String img = Base64.getEncoder().encodeToString(qrPicture(a.upiLink));
            html = "<html><head><meta http-equiv=\"refresh\" content=\"60;url=" + base + "SabPaisa/bank?spTxnId=" + a.spTxnId
                    + "&amp;done=1\"></head><body><p>Scan and pay " + a.paidAmount + "</p><img alt=\"QR\" src=\"data:image/png;base64,"
                    + img + "\"></body></html>";
        } else {
            StringBuilder url = new StringBuilder(a.txn.request.get("callbackUrl")).append(a.txn.request.get("callbackUrl").contains("?") ? '&' : '?');
            for (Map.Entry<String, String> e : result(a).entrySet())
                url.append(e.getKey()).append('=').append(enc(e.getValue())).append('&');
            String target = url.substring(0, url.length() - 1).replace("&", "&amp;");
            html = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"></head>"
                    + "<body><a href=\"" + target + "\">Continue</a></body></html>";
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void status(HttpExchange ex, JsonObject req) throws IOException {
        Txn txn = txns.get(str(req, "clientTxnId"));
        if (txn == null || txn.last == null) {
            json(ex, 404, error("Transaction not found"));
            return;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, String> e : result(txn.last).entrySet()) out.addProperty(e.getKey(), e.getValue());
        json(ex, 200, out);
    }

    /** The payment link's bits as black and white squares (4 px each), row by row. */
    private static byte[] qrPicture(String link) throws IOException {
        byte[] bytes = link.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(bytes.length * 8.0));
        BufferedImage img = new BufferedImage(side * 4, side * 4, BufferedImage.TYPE_BYTE_BINARY);
        for (int bit = 0; bit < side * side; bit++) {
            boolean on = bit < bytes.length * 8 && (bytes[bit / 8] >> (7 - bit % 8) & 1) == 1;
            for (int dy = 0; dy < 4; dy++)
                for (int dx = 0; dx < 4; dx++)
                    img.setRGB(bit % side * 4 + dx, bit / side * 4 + dy, on ? 0xFF000000 : 0xFFFFFFFF);
        }
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // --- helpers ----------------------------------------------------------------------------------------------

    private JsonObject mappingOf(int paymodeId) {
        for (JsonElement e : data.getAsJsonArray("activeMapping")) {
            JsonObject paymode = e.getAsJsonObject().getAsJsonObject("paymode");
            if (paymode.get("paymodeId").getAsInt() == paymodeId && paymode.get("active").getAsBoolean())
                return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject vpaBody(String vpa) {
        JsonObject o = new JsonObject();
        o.addProperty("vpa", vpa);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "FAILED");
        o.addProperty("errorMessage", message);
        o.addProperty("detail", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String orNa(String s) {
        return s == null || s.trim().isEmpty() ? "NA" : s;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String q) {
        Map<String, String> out = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return out;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
