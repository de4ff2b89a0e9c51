/*
 * Shows a financial-asset account view. It reads the account from the arguments, binds the chart,
 * a progress bar and two buttons, formats the plot and keeps it hidden. After two seconds it shows
 * the plot and hides the progress bar.
 */
package com.dalvenia.money.fragment.accountview;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.androidplot.xy.XYPlot;
import com.dalvenia.money.R;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.utils.ui.PlotUtils;

public class AccountFinancialAssetFragment extends Fragment {

	private Account account;

	private XYPlot plot;
	private ProgressBar plotProgress;
	private Button reviewChangesButton, setValueButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_accountview_fa, container, false);

		account = (Account) getArguments().getSerializable("SELECTED_ACCOUNT");
		inflateViews(rootView);

		plot.setVisibility(View.GONE);
		PlotUtils.setupPlotFormat(plot);

		// onCreateView runs on the main thread, so this Handler posts to the main looper and the
		// visibility changes after 2000 ms are made on the UI thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				plot.setVisibility(View.VISIBLE);
				plotProgress.setVisibility(View.GONE);
			}
		}, 2000);

		return rootView;
	}

	private void inflateViews(View rootView) {
		plot = (XYPlot) rootView.findViewById(R.id.accountview_fa_chart);
		plotProgress = (ProgressBar) rootView.findViewById(R.id.accountview_fa_progress);
		reviewChangesButton = (Button) rootView.findViewById(R.id.accountview_fa_reviewchanges);
		setValueButton = (Button) rootView.findViewById(R.id.accountview_fa_setvalue);
	}
}
