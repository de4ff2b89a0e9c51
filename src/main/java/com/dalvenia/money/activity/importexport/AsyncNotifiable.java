package com.dalvenia.money.activity.importexport;

import android.app.Activity;

/**
 * Callbacks used by import/export tasks to report their state.
 * 
 * @param <PRE>
 *            value to provide onPreExport or onPreImport
 * @param <POST>
 *            value to provide onPostExport or onPostImport
 * @param <PROGRESS>
 *            value to provide onPublishProgress
 */
public interface AsyncNotifiable<PRE, PROGRESS, POST> {
	public void onPreExport(PRE params);
	public void onPostExport(POST result);
	public void onPreImport(PRE params);
	public void onPostImport(POST result);
	public void onPublishProgress(PROGRESS pos, PROGRESS len);
	public Activity getActivity();
}
