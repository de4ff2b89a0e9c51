package com.dalvenia.money.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the exchange-rate service ExchangeWorker asks (Yahoo's YQL
 * yahoo.finance.xchange table, which no longer exists). A small local HTTP server on 127.0.0.1.
 *
 * Use:
 *   ExchangeRateServer server = new ExchangeRateServer();
 *   server.start();                       // port 0: the system picks a free port
 *   prefs.edit().putString(ExchangeWorker.PREF_SERVER, server.url()).commit();
 *   ...                                   // ExchangeWorker now downloads from it
 *   server.stop();
 *
 * It answers GET /v1/public/yql?...&q=select * from yahoo.finance.xchange where pair in ('AAABBB', ...)
 * with {"query":{"count":n,"results":{"rate":[{"id":"AAABBB","Name":"AAA/BBB","Rate":"...",...}, ...]}}},
 * the pairs in the order asked. Rates come from RATES_PER_EUR below (same pair = 1);
 * rate(from, to) gives the same figure to a test. A pair with an unknown currency answers 404.
 */
public class ExchangeRateServer {

    /** Units of each currency that one euro buys. */
    public static final Map<String, Double> RATES_PER_EUR = new HashMap<String, Double>();
    static {
        RATES_PER_EUR.put("EUR", 1.0);
        RATES_PER_EUR.put("USD", 1.25);
        RATES_PER_EUR.put("GBP", 0.8);
        RATES_PER_EUR.put("CHF", 1.0);
        RATES_PER_EUR.put("CZK", 25.0);
        RATES_PER_EUR.put("PLN", 4.0);
        RATES_PER_EUR.put("JPY", 160.0);
    }

    private static final Pattern PAIR = Pattern.compile("'([A-Z]{3})([A-Z]{3})'");

    private HttpServer server;

    /** Rate of one unit of from in to, or null when a currency is not in the table. */
    public static Double rate(String from, String to) {
        Double f = RATES_PER_EUR.get(from);
        Double t = RATES_PER_EUR.get(to);
        if (f == null || t == null) {
            return null;
        }
        return from.equals(to) ? 1.0 : t / f;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String body = answer(query == null ? "" : URLDecoder.decode(query, "UTF-8"));
                byte[] bytes = (body == null ? "{}" : body).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The address to put in the preference, e.g. "http://127.0.0.1:41234". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String answer(String query) {
        StringBuilder rates = new StringBuilder();
        Matcher m = PAIR.matcher(query);
        int count = 0;
        while (m.find()) {
            Double r = rate(m.group(1), m.group(2));
            if (r == null) {
                return null;
            }
            if (count++ > 0) {
                rates.append(',');
            }
            rates.append(String.format(Locale.US,
                    "{\"id\":\"%s%s\",\"Name\":\"%s/%s\",\"Rate\":\"%.6f\",\"Date\":\"1/1/2017\",\"Time\":\"12:00pm\",\"Ask\":\"%.6f\",\"Bid\":\"%.6f\"}",
                    m.group(1), m.group(2), m.group(1), m.group(2), r, r, r));
        }
        if (count == 0) {
            return null;
        }
        return "{\"query\":{\"count\":" + count + ",\"results\":{\"rate\":[" + rates + "]}}}";
    }
}
