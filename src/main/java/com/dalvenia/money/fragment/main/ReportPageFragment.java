/*
 * Shows a grid of report and tool entries whose labels come from the report_name string array, and
 * opens the matching activity when an entry is tapped, choosing it only by the entry's position in
 * that array. A separate button turns on the new dashboard flag, shows a progress dialog during a
 * one-second background wait, then relaunches the app's launch activity and ends the current
 * process. The dialog is also kept in a field so onDestroyView can dismiss it if the view is torn
 * down first. onActivityResult accepts only the scheduling request code and throws for any other.
 */
package com.dalvenia.money.fragment.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.dalvenia.money.DebugActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.SettingsActivity;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activity.feedback.EmailFeedbackActivity;
import com.dalvenia.money.activity.feedback.PromoteTranslationActivity;
import com.dalvenia.money.activity.importexport.ImportExportActivity;
import com.dalvenia.money.activity.report.BudgetWatchSummaryActivity;
import com.dalvenia.money.activity.report.MonthlySummaryActivity;
import com.dalvenia.money.activity.report.OverviewReportActivity;
import com.dalvenia.money.activity.scheduling.TsrListActivity;
import com.dalvenia.money.activity.videotutorials.VideoListActivity;
import com.dalvenia.money.adapter.ReportTypeAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.utils.AppState;

public class ReportPageFragment extends Fragment {
	private View rootView;
	private GridView grid;
	/**
	 * Null until the dashboard button is tapped; set in onPreExecute so onDestroyView can reach
	 * the same dialog the task shows.
	 */
	private ProgressDialog dashboardProgress;

	/**
	 * The only request code onActivityResult accepts; a result arriving with any other code
	 * throws.
	 */
	protected static final int REQUESTCODE_SCHEDULING = 1;

	/**
	 * These must follow the order of entries in the report_name array, since a tap is resolved
	 * only by index: for example the sixth entry (index 5) opens import/export. Reordering the
	 * array without these values opens the wrong screens, and an index with no matching case does
	 * nothing.
	 */
	private static final int POSITION_TRANSACTIONS = 0;
	private static final int POSITION_MONTHLY_SUMMARY = 1;
	private static final int POSITION_OVERVIEW_REPORT = 2;
	private static final int POSITION_BUDGET_SUMMARY = 3;
	private static final int POSITION_SCHEDULING = 4;
	private static final int POSITION_IMPORTEXPORT = 5;
	private static final int POSITION_FEEDBACK = 6;
	private static final int POSITION_VIDEO = 7;
	private static final int POSITION_TRANSLATION = 8;
	private static final int POSITION_DEBUG = 9;
	private static final int POSITION_SETTINGS = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_report_page, container, false);


		grid = (GridView) rootView.findViewById(R.id.fragment_report_grid);

		rootView.findViewById(R.id.fragment_report_newdashoard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new AppState(getActivity()).setNewDashboardEnabled(true);
				// Captured now because the relaunch runs after the delay, when the fragment may be
				// detached and getActivity() could return null; the application context is not
				// tied to this activity.
				final Context appContext = getActivity().getApplicationContext();
				Tracker.track(getActivity(), Tracker.Category.EXPERIMENT, Tracker.Action.EXPERIMENT_GENERAL, "SWITCH TO DASHBOARD");

				Toast.makeText(getActivity(), R.string.card_goto_dashboard_toast, Toast.LENGTH_SHORT).show();

				// Restart the app after a short delay so the new dashboard is used
				new AsyncTask<Void, Integer, Void>(){

					ProgressDialog progress;

					@Override
					protected void onPreExecute() {

						// This dialog is indeterminate and is dismissed in onPostExecute just
						// before the restart, or earlier if the view is destroyed first.
						progress = ProgressDialog.show(getActivity(), "", getString(R.string.card_goto_dashboard_toast), true);
						dashboardProgress = progress;

						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {

						try {
							// The wait gives the toast and dialog time to be seen; if interrupted,
							// the trace is printed and the restart still goes ahead.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);

						// The dialog may already have been dismissed by onDestroyView, so it is
						// checked first.
						if (progress.isShowing()) {
							progress.dismiss();
						}

						Intent mStartActivity = appContext.getPackageManager().getLaunchIntentForPackage( appContext.getPackageName() );
						// NEW_TASK is required when starting an activity from a non-activity
						// context such as the application context; CLEAR_TOP removes instances
						// above an existing copy of the launch activity.
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(mStartActivity);
						// Ending the process right after queuing the launch means the relaunched
						// activity starts in a new process rather than reusing this one.
						System.exit(0);

					}
				}.execute();

			}
		});

		// setNestedScrollingEnabled exists only from API 21 (Lollipop), so older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			grid.setNestedScrollingEnabled(true);
		}

		ArrayAdapter<String> adapter = new ReportTypeAdapter(getActivity(), R.layout.listitem_report, R.id.report_listitem_name);
		// The adapter holds Strings, so each CharSequence is converted with toString, which keeps
		// only the text and drops any styling spans.
		CharSequence[] itemNames = getResources().getTextArray(R.array.report_name);
		String[] items = new String[itemNames.length];
		for (int i=0; i<itemNames.length; i++) {
			items[i] = itemNames[i].toString();
		}
		adapter.addAll(items);

		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case POSITION_TRANSACTIONS:
					Intent i = new Intent(getActivity(), TransactionListViewActivity.class);
					startActivity(i);
					break;	
					
				case POSITION_BUDGET_SUMMARY:
					i = new Intent(getActivity(), BudgetWatchSummaryActivity.class);
					startActivity(i);
					break;
					
				case POSITION_MONTHLY_SUMMARY:
					i = new Intent(getActivity(), MonthlySummaryActivity.class);
					startActivity(i);
					break;
					
				case POSITION_OVERVIEW_REPORT:
					i = new Intent(getActivity(), OverviewReportActivity.class);
					startActivity(i);
					break;
					
				case POSITION_IMPORTEXPORT:
					i = new Intent(getActivity(), ImportExportActivity.class);
					startActivity(i);
					break;
					
				case POSITION_SCHEDULING:
					i = new Intent(getActivity(), TsrListActivity.class);
					startActivity(i);					
					break;
					
				case POSITION_FEEDBACK:
					i = new Intent(getActivity(), EmailFeedbackActivity.class);

					startActivity(i);
					break;

				case POSITION_VIDEO:
					i = new Intent(getActivity(), VideoListActivity.class);
					startActivity(i);
					break;

				case POSITION_DEBUG:
					// The debug entry opens only when the fast-access flag is set; otherwise the
					// tap is ignored.
					if (new AppState(getActivity()).isDebugFastAccess()) {
						i = new Intent(getActivity(), DebugActivity.class);
						startActivity(i);
					}
					break;

				case POSITION_TRANSLATION:
					i = new Intent(getActivity(), PromoteTranslationActivity.class);
					startActivity(i);
					break;

				case POSITION_SETTINGS:
					i = new Intent(getActivity(), SettingsActivity.class);
					startActivity(i);
					break;

				}
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Dismissing here keeps the dialog's window from outliving the view and activity it was
		// shown over.
		if (dashboardProgress != null && dashboardProgress.isShowing()) {
			dashboardProgress.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUESTCODE_SCHEDULING:
			// The result intent may be null, in which case nothing happens; a true BETA_ENABLED
			// extra reopens the scheduling list.
			if (data != null) {
				if (data.getBooleanExtra("BETA_ENABLED", false)) {
					Intent i = new Intent(getActivity(), TsrListActivity.class);
					startActivity(i);					
				}
			}
			break;

		default:
			// Any request code other than the scheduling one ends here and throws, so a new
			// startActivityForResult call from this fragment needs its own case.
			throw new IllegalArgumentException("No such request code: "	+ requestCode);
		}
	}
}
