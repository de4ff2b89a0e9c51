/*
 * Fetches two exchange rates off the main thread and reports the outcome to a listener supplied by
 * the caller. loadData creates an ExchangeWorker, runs its blocking loadRates in an AsyncTask's
 * doInBackground, and records either the returned HTTP status or an ErrorCode. onPostExecute then
 * runs on the UI thread and calls exactly one of the listener's two methods. A recorded exception
 * takes precedence over the status, and a status other than 200 with no exception is reported as
 * SERVER_ERROR.
 */
package com.dalvenia.money.exchange;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class ExchangeLoader {
	
	private static final String LOGTAG = ExchangeLoader.class.getSimpleName();
	
	public enum ErrorCode {
		NETWORK_ERROR,
		UNSPECIFIED_ERROR,
		CLIENT_ERROR,
		SERVER_ERROR;
	}
		
	public interface OnExchangeDownloadListener {
		
		public void onDownloadSuccessful(double srcToDefaultRate, double defaultToDstRate);
		
		public void onDownloadFailed(ErrorCode errorCode);
		
	}	

	public void loadData(Context context, String srcCurrency, String dstCurrency, String defaultCurrency, final OnExchangeDownloadListener listener) {
		final ExchangeWorker exchanger = new ExchangeWorker(context, srcCurrency, dstCurrency, defaultCurrency);
		
		new AsyncTask<Void, Void, Void>(){
			private int httpResult;
			private ErrorCode protocolError;

			@Override
			protected Void doInBackground(Void... params) {
				// ClientProtocolException is a subclass of IOException, so it has to be caught
				// first; both map to NETWORK_ERROR. A missing rate, which the worker throws as
				// IllegalStateException, falls through to the Throwable branch and becomes
				// UNSPECIFIED_ERROR.
				try {
					this.httpResult = exchanger.loadRates();
				} catch (ClientProtocolException e) {
					Log.e(LOGTAG, "Network protocol error.", e);
					protocolError = ErrorCode.NETWORK_ERROR;
				} catch (IOException e) {
					Log.e(LOGTAG, "Network protocol error.", e);
					protocolError = ErrorCode.NETWORK_ERROR;
				} catch (JsonSyntaxException e) {
					Log.e(LOGTAG, "Json parsing error.", e);
					protocolError = ErrorCode.CLIENT_ERROR;
				} catch (Throwable e) {
					Log.e(LOGTAG, "Network protocol error.", e);
					protocolError = ErrorCode.UNSPECIFIED_ERROR;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (protocolError != null) {
					listener.onDownloadFailed(protocolError);
				} else if (httpResult == HttpStatus.SC_OK) {
					listener.onDownloadSuccessful(exchanger.getSrcToDefault(), exchanger.getDefaultToDst());
				} else {
					listener.onDownloadFailed(ErrorCode.SERVER_ERROR);
				}
			};
		
		}.execute();
		
	}
	
}
