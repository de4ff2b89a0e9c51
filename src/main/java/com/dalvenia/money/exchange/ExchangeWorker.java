/*
 * Downloads, in one blocking HTTP GET, the rate from a source currency to a default currency and
 * the rate from the default currency to a destination currency, and keeps both for later reads.
 * The constructor reads the server's base address from the default shared preferences. loadRates
 * builds one query for both pairs, parses the JSON reply with Gson and stores the matching rates.
 * The two getters return null until loadRates has finished with status 200 and found both pairs.
 * ExchangeLoader calls loadRates from a background task because the call blocks on the network.
 */
package com.dalvenia.money.exchange;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvenia.money.exchange.dto.yahoofinance.Exchange;
import com.dalvenia.money.exchange.dto.ParsedResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ExchangeWorker {
	
	private static final String LOGTAG = ExchangeWorker.class.getSimpleName();
	
	/**
	 * Preference with the server's address (scheme, host and port) that DATASOURCE is asked at;
	 * it defaults to DATASOURCE_HOST. Tests point it at the local ExchangeRateServer stand-in.
	 */
	public static final String PREF_SERVER = "exchange_rate_server";
	private static final String DATASOURCE_HOST = "https://query.yahooapis.com";
	private static final String DATASOURCE = "/v1/public/yql?format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&q=";
	private static final String PREFORMATTED_YQL = "select * from yahoo.finance.xchange where pair in ('%s%s', '%s%s')";
	
	/**
	 * Boxed so that a pair absent from the response stays null and can be detected after the loop.
	 */
	private Double srcToDefault;
	private Double defaultToDst;
	
	private final String srcCurrency;
	private final String dstCurrency;
	private final String defaultCurrency;
	private final String host;

	
	public ExchangeWorker(Context context, String srcCurrency, String dstCurrency, String defaultCurrency) {
		this.srcCurrency = srcCurrency;
		this.dstCurrency = dstCurrency;
		this.defaultCurrency = defaultCurrency;
		// When the preference is unset, requests go to DATASOURCE_HOST.
		this.host = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER, DATASOURCE_HOST);
	}

	public int loadRates() throws ClientProtocolException, IOException {
		// The query asks for the pairs src+default and default+dst, each written as two
		// concatenated codes. With src "EUR", default "USD" and dst "GBP", the pairs are 'EURUSD'
		// and 'USDGBP'. The query text is URL-encoded as UTF-8 and appended after host and
		// DATASOURCE.
		final String yqlEncoded = URLEncoder.encode(String.format(PREFORMATTED_YQL, srcCurrency, defaultCurrency, defaultCurrency, dstCurrency), "UTF-8");
		final String requestUrl = host + DATASOURCE + yqlEncoded;

		// A new client is created for each call, and its connection manager is shut down in the
		// finally block after success, a non-200 status or an exception.
		HttpClient httpclient = new DefaultHttpClient();
		try {
		HttpResponse response = httpclient.execute(new HttpGet(requestUrl));
		StatusLine statusLine = response.getStatusLine();

		if(statusLine.getStatusCode() == HttpStatus.SC_OK){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			String responseString = out.toString();
			
			// IDENTITY naming means the DTO field names must match the JSON keys exactly.
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
			ParsedResponse result = gson.fromJson(responseString, ParsedResponse.class);
			List<Exchange> rates = result.getQuery().getResults().getRate();
			for(Exchange exchange:rates){
				if(exchange.getSrcCurrency().equals(srcCurrency) && exchange.getDstCurrency().equals(defaultCurrency))
					srcToDefault = exchange.getRate();
				if(exchange.getSrcCurrency().equals(defaultCurrency) && exchange.getDstCurrency().equals(dstCurrency))
					defaultToDst = exchange.getRate();
			}
			// The stored rates are matched by their currency pair, whatever their order in the response.
			// A pair missing from the response fails the download instead of passing on a null rate.
			if (srcToDefault == null || defaultToDst == null) {
				throw new IllegalStateException("Rate missing in response: " + responseString);
			}
		} else {
			// A non-200 status leaves both rates unset; the entity's content stream is closed, and
			// the status is still returned for the caller to judge.
			Log.e(LOGTAG, "Unable to download current rates: " + statusLine.getStatusCode() + ", " + statusLine.getReasonPhrase());
			//TODO add http header error handling here
			response.getEntity().getContent().close();
		}
		// Returns the raw status code; ExchangeLoader treats anything other than 200 as a server
		// error.
		return statusLine.getStatusCode();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}	

	public Double getSrcToDefault() {
		return srcToDefault;
	}


	public Double getDefaultToDst() {
		return defaultToDst;
	}
	
}
