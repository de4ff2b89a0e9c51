/*
 * Lets the user either export the ledger or import a file, with two checkboxes switching between
 * the export and import panels. An export with the second mode runs SimpleCsvExporter, which reads
 * the transactions in a date range and all accounts through the ContentResolver and builds
 * semicolon-separated text on a background thread. It then writes that text to a temp file and
 * passes it to doPostExport, which emails it, shares it, or copies it into an export folder on
 * external storage, depending on the target spinner. An import opens the system file picker, and
 * onActivityResult sends the chosen Uri to a task picked by the format spinner's position, or to a
 * feedback email dialog for the last entry. The tempFile field links doPostExport to
 * onActivityResult, which deletes the file when the email chooser returns with REQUESTCODE_EMAIL.
 */
package com.dalvenia.money.activity.importexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.utils.CsvUtils;
import com.dalvenia.lib.utils.FileUtils;
import com.dalvenia.lib.utils.PermissionUtils;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activity.feedback.EmailFeedbackActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.utils.WatchUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The AsyncNotifiable callbacks below are what tasks given this activity, such as
 * ImportExportMoneyProBinary, can call to report start, progress and the resulting File.
 */
public class ImportExportActivity extends ActivityBase implements AsyncNotifiable<Void, Integer, File> {

    /**
     * Positions in targetList, matched in doPostExport; they must follow the order of the entries
     * in R.array.importexport_target.
     */
    private static final int POSITION_EMAIL = 0;
    private static final int POSITION_FILE = 1;
    private static final int POSITION_STATICFILE = 2;


    /**
     * onActivityResult deletes the pending export file when a result arrives with this code.
     */
    public static final int REQUESTCODE_EMAIL = 1;
    /**
     * onActivityResult has no branch for this code, so returning from the feedback email has no
     * effect.
     */
    private static final int REQUESTCODE_FEEDBACK_EMAIL = 3;
    /**
     * Result code for the file picker started by the import button; handled in onActivityResult.
     */
    private static final int REQUESTCODE_FILE_SELECTOR = 2;
    private static final String LOGTAG = "IEA";

    private TextView progressInfo;

    private View rootView;
    private TextView fromPicker;
    private TextView toPicker;
    private Spinner spnExportMode;
    private View dateWrapper;
    private Spinner targetList;
    private SimpleProgressBar progress;
    private CheckBox cbImport;
    private CheckBox cbExport;
    private View disclaimer;
    private Button btnImport;
    private Button btnExport;
    private Spinner spnImportFormatTypes;
    private View importSettings;
    private View exportSettings;
    /**
     * Export file waiting to be sent. doPostExport sets it; the email result or a successful
     * static-file copy deletes it, and the share branch leaves it in place.
     */
    private File tempFile;


    /**
     * setupViews must run before setupListeners, because every listener reads the view fields it
     * assigns. The storage permission outcome comes back through onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);
        setupViews();
        setupListeners();
        if (!PermissionUtils.requestAccessForExternalStorage(this)) {
        }
    }

    private void setupViews() {
        rootView = findViewById(R.id.importexport_root);
        dateWrapper = findViewById(R.id.importexport_date);
        fromPicker = (TextView) findViewById(R.id.importexport_date_from);
        toPicker = (TextView) findViewById(R.id.importexport_date_to);
        spnExportMode = (Spinner) findViewById(R.id.importexport_mode);
        targetList = (Spinner) findViewById(R.id.importexport_target);
        progress = (SimpleProgressBar) findViewById(R.id.importexport_progress);
        disclaimer = findViewById(R.id.importexport_disclaimer);
        btnImport = (Button) findViewById(R.id.importexport_import);
        btnExport = (Button) findViewById(R.id.importexport_export);
        importSettings = findViewById(R.id.importexport_import_settings);
        exportSettings = findViewById(R.id.importexport_export_settings);
        spnImportFormatTypes = (Spinner) findViewById(R.id.importexport_filetype);
        cbImport = (CheckBox) findViewById(R.id.importexport_switch_import);
        cbExport = (CheckBox) findViewById(R.id.importexport_switch_export);


        // Positions 0 and 1 of this adapter are handled both in onItemSelected and in the export
        // button's switch. A new entry needs a case in both places, or selecting it throws
        // IllegalArgumentException.
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        modeAdapter.addAll(Arrays.asList("Money pro binary", "Excel csv report"));
        spnExportMode.setAdapter(modeAdapter);
        spnExportMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The binary mode takes no date range, so the date pickers are hidden for position
                // 0 and shown for the report mode.
                switch (position) {
                    case 0:
                        dateWrapper.setVisibility(View.GONE);
                        break;
                    case 1:
                        dateWrapper.setVisibility(View.VISIBLE);
                        break;
                    default:
                        throw new IllegalArgumentException("Unimplemented case: " + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        ArrayAdapter<String> importFileTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // onActivityResult treats the last entry as "other" by comparing the position with
        // getCount() - 1. A new format must go before it and needs its own case in that switch.
        List<String> importOptions = Arrays.asList("Money pro binary", "EasyMoney csv", getString(R.string.importexport_import_other));
        importFileTypesAdapter.addAll(importOptions);
        spnImportFormatTypes.setAdapter(importFileTypesAdapter);


        // The entries come from R.array.importexport_target; their order gives the POSITION_
        // constants their meaning.
        ArrayAdapter<String> targetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        targetAdapter.addAll(getResources().getStringArray(R.array.importexport_target));
        targetList.setAdapter(targetAdapter);

        progressInfo = (TextView) findViewById(R.id.importexport_progress_info);
        // Starts with an empty bar; each task later sets its own maximum through progress updates.
        progress.setPrimaryProgress(0.0);
        progress.setSecondaryProgress(0.0);
        progress.setPrimaryColor(getResources().getColor(R.color.blue));
    }

    private void setupListeners() {
        // Default range runs from one month back to the present month, both set after
        // WatchUtils.resetDay. For example, on the 15th of a month "from" shows the 15th of the
        // previous month, and adding one month back gives the 15th of this month for "to".
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        WatchUtils.resetDay(cal);
        cal.add(Calendar.MONTH, -1);
        fromPicker.setText(StringUtils.formatDate(cal.getTime()));
        fromPicker.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));
        cal.add(Calendar.MONTH, 1);
        toPicker.setText(StringUtils.formatDate(cal.getTime()));
        toPicker.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));

        disclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImportExportActivity.this, EmailFeedbackActivity.class);
                startActivity(intent);
            }
        });

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dates are parsed from the picker text when the button is pressed; only the
                // report mode uses them.
                Date from = StringUtils.parseDate(fromPicker.getText().toString());
                Date to = StringUtils.parseDate(toPicker.getText().toString());
                switch (spnExportMode.getSelectedItemPosition()) {
                    case 0:
                        new ImportExportMoneyProBinary(ImportExportActivity.this).toExportMode().execute();
                        break;
                    case 1:
                        // The dates arrive in doInBackground as params[0] and params[1], so they
                        // must be passed in this order.
                        new SimpleCsvExporter(ImportExportActivity.this).execute(from, to);
                        break;
                }
            }
        });


        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(ImportExportActivity.this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle("")
                        .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });


                // GET_CONTENT with any MIME type and CATEGORY_OPENABLE lets the user pick any file
                // that can be opened as a stream. The chosen Uri returns to onActivityResult under
                // REQUESTCODE_FILE_SELECTOR.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(
                            Intent.createChooser(intent, "Select a File to Upload"),
                            REQUESTCODE_FILE_SELECTOR);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ImportExportActivity.this, "Please install a File Manager.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The two checkboxes act as a two-way toggle. Checking one unchecks and re-enables the
        // other and disables itself, so the user can only leave a mode by checking the other box.
        // Only checked == true does anything, so the setChecked(false) call made on the other box
        // fires its listener and changes nothing.
        cbImport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    cbExport.setChecked(false);
                    cbExport.setEnabled(true);
                    exportSettings.setVisibility(View.GONE);
                    btnExport.setVisibility(View.GONE);

                    cbImport.setEnabled(false);
                    importSettings.setVisibility(View.VISIBLE);
                    btnImport.setVisibility(View.VISIBLE);
                }
            }
        });

        cbExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    cbImport.setChecked(false);
                    cbImport.setEnabled(true);
                    importSettings.setVisibility(View.GONE);
                    btnImport.setVisibility(View.GONE);

                    cbExport.setEnabled(false);
                    exportSettings.setVisibility(View.VISIBLE);
                    btnExport.setVisibility(View.VISIBLE);
                }
            }
        });
        // Fires the export listener at once, so the screen opens with export settings shown and
        // import settings hidden.
        cbExport.setChecked(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handleReadWriteResult(this, requestCode, permissions, grantResults, new Runnable() {
            @Override
            public void run() {
                // Permission granted, nothing else to do

            }
        }, new Runnable() {
            // On denial the activity closes, so it never stays open without storage access.
            @Override
            public void run() {
                Toast.makeText(ImportExportActivity.this, R.string.request_failed_permission_denied, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the export email returns with this code. The temp file is deleted only when an
        // export created one.
        if (REQUESTCODE_EMAIL == requestCode) {
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
                Toast.makeText(this, R.string.importexport_email_sent, Toast.LENGTH_SHORT).show();
            }
        }
        // The format is read from the spinner when the picker returns, not when the button was
        // pressed.
        if (REQUESTCODE_FILE_SELECTOR == requestCode) {
            if (data == null || data.getData() == null) {
                Log.i(LOGTAG, "Export cancelled");
            } else {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                Log.d(LOGTAG, "File Uri: " + uri.toString());
                // Get the path
                File file = new File(uri.getPath());
                // The File built from the Uri path is only logged; every import path below works
                // from the Uri itself.
                Log.d(LOGTAG, "File Path: " + file.getPath());

                if (spnImportFormatTypes.getSelectedItemPosition() == spnImportFormatTypes.getCount() - 1) {
                    // unsupported format: ask the user for feedback
                    showFeedbackDialog(uri);
                } else {
                    // Only positions 0 and 1 start an import; any other position not caught by the
                    // "other" check does nothing.
                    switch (spnImportFormatTypes.getSelectedItemPosition()) {
                        case 0:
                            new ImportExportMoneyProBinary(this).setUri(uri).execute();
                            break;
                        case 1:
                            new ImportFromEasyMoney().execute(uri);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Builds a vertical layout holding a message, an app-name field and an attach checkbox that
     * starts checked. Yes sends an ACTION_SEND email whose subject and body contain the typed
     * name, and attaches the picked file's Uri only when the box is checked.
     */
    private void showFeedbackDialog(final Uri attachment) {
        // Density is truncated to an int before padding is computed. A density of 2.75 gives 2, so
        // 20 px padding, and 0.75 gives 0, so no padding.
        int dpiDensity = (int) getResources().getDisplayMetrics().density;
        TextView message = new TextView(this);
        message.setText(R.string.importexport_import_helpus);

        final EditText editAppName = new EditText(this);
        editAppName.setHint(R.string.importexport_import_hint);

        final CheckBox cbAttach = new CheckBox(this);
        cbAttach.setText(R.string.importexport_import_attach);
        cbAttach.setChecked(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(message);
        layout.addView(editAppName);
        layout.addView(cbAttach);
        layout.setPadding(dpiDensity * 10, dpiDensity * 10, dpiDensity * 10, dpiDensity * 10);
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.importexport_import_title)
                .setView(layout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String appName = editAppName.getText().toString();
                        String subject = "[AZV Money]: Import " + appName;
                        String content = String.format(getString(R.string.importexport_import_email), appName);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        // An empty recipient array lets the mail app ask the user for the address.
                        String[] to = new String[]{};
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                        if (cbAttach.isChecked()) {
                            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                        }
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
                        startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.importexport_email_choose)), REQUESTCODE_FEEDBACK_EMAIL);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Reached from SimpleCsvExporter.onPostExecute and from onPostExport. It keeps the file in
     * tempFile so the email result can delete it, then routes it by the target spinner. Every
     * branch falls through to re-enable the export button at the end.
     */
    public void doPostExport(final Date fromTime, final Date toTime, File file) {
        this.tempFile = file;
        Uri uri = Uri.fromFile(tempFile);
        switch (targetList.getSelectedItemPosition()) {
            case POSITION_EMAIL:
                String subject = getResources().getString(R.string.importexport_email_subject,
                        StringUtils.formatDate(fromTime), StringUtils.formatDate(toTime));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // Started for a result so that onActivityResult can delete the temp file once the
                // chooser returns.
                emailIntent.setType("vnd.android.cursor.dir/email");
                String[] to = new String[]{};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                startActivityForResult(
                        Intent.createChooser(emailIntent, getResources().getString(R.string.importexport_email_choose)),
                        REQUESTCODE_EMAIL);
                break;
            case POSITION_FILE:
                subject = getResources().getString(R.string.importexport_email_subject,
                        StringUtils.formatDate(fromTime), StringUtils.formatDate(toTime));
                // Started without a result code, so the shared temp file is not deleted here.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/csv");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(
                        sharingIntent,
                        getResources().getString(R.string.importexport_email_choose)));
                break;
            case POSITION_STATICFILE:
                // The file name is "Moneypro export " followed by the current local time in
                // yyyy-MM-dd HH.mm.ss form, with dots in the time part. No extension is added.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH);
                String fileSuffix = sdf.format(new Date());
                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String exportPath = externalPath + File.separator + "export";
                String targetFileName = "Moneypro export " + fileSuffix;
                File targetFile = new File(exportPath);
                // mkdirs returns false when the folder already exists, so isDirectory also accepts
                // an export folder left from an earlier run.
                if (targetFile.mkdirs() || targetFile.isDirectory()) {
                    try {
                        FileUtils.copy(tempFile, new File(exportPath + File.separator + targetFileName));
                        // The temp file is deleted only after a successful copy. On IOException it
                        // stays, and tempFile still points to it.
                        tempFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Snackbar.make(rootView, "Export could not be saved", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView, "Export could not be saved", Snackbar.LENGTH_LONG).show();
                }
        }
        btnExport.setEnabled(true);
    }

    @Override
    public void onPreImport(Void param) {

    }

    @Override
    public void onPostImport(File result) {
        Snackbar.make(rootView, getString(R.string.importexport_import_finished), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onPreExport(Void param) {
    }

    @Override
    public void onPostExport(File file) {
        // The dates are re-read from the pickers when the export finishes. If the user changed
        // them meanwhile, the subject shows the new range.
        Date from = StringUtils.parseDate(fromPicker.getText().toString());
        Date to = StringUtils.parseDate(toPicker.getText().toString());
        Snackbar.make(rootView, getString(R.string.importexport_export_finished), Snackbar.LENGTH_SHORT).show();
        doPostExport(from, to, file);
    }

    @Override
    public void onPublishProgress(Integer progress, Integer max) {
        this.progress.setPrimaryProgress(progress);
        this.progress.setPrimaryMax(max);
        this.progress.invalidate();
        progressInfo.setText(String.format("%d: %d/%d", 1, progress, max));
        Log.i(LOGTAG, "Progress: " + progress + "/" + max);
    }


    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Inner class, so it reads the activity's views directly. It also keeps the activity reference
     * for the final doPostExport call. Input is two Dates, and the result is the whole report as
     * one String.
     */
    class SimpleCsvExporter extends AsyncTask<Date, Integer, String> {

        private ImportExportActivity activity;

        private Date fromTime;
        private Date toTime;

        public SimpleCsvExporter(ImportExportActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled for the whole run; it is re-enabled in doPostExport or in the IOException
            // branch of onPostExecute.
            btnExport.setEnabled(false);
        }

        @Override
        protected String doInBackground(Date... params) {
            fromTime = params[0];
            // include the whole last day
            toTime = new Date(params[1].getTime() + 86400000L - 1);
            StringBuilder builder = new StringBuilder();
            ContentResolver cr = getContentResolver();
            // Selects transactions with timestamps in [from, to] in ascending time order. The
            // bounds are passed as decimal millisecond strings.
            Cursor tCursor = cr.query(
                    Db.URI_TRANSACTION_WITH_DETAILS,
                    new String[]{"amount_src", "amount_dst"},
                    "timestamp>=? and timestamp <= ?",
                    new String[]{fromTime.getTime() + "", toTime.getTime() + ""},
                    "timestamp asc");
            // All accounts, with no filter, ordered by account type.
            Cursor aCursor = cr.query(
                    Db.URI_ACCOUNT,
                    null,
                    null, null,
                    "atype asc");

            final int IDX_FROMNAME = tCursor.getColumnIndex("fromname");
            final int IDX_TONAME = tCursor.getColumnIndex("toname");
            final int IDX_TIME = tCursor.getColumnIndex("timestamp");
            final int IDX_AMOUNT = tCursor.getColumnIndex("amount");
            final int IDX_COMMENT = tCursor.getColumnIndex("comment");
            final int IDX_AMOUNT_SRC = tCursor.getColumnIndex("amount_src");
            final int IDX_AMOUNT_SRC_CURR = tCursor.getColumnIndex("amount_src_curr");
            final int IDX_AMOUNT_DST = tCursor.getColumnIndex("amount_dst");
            final int IDX_AMOUNT_DST_CURR = tCursor.getColumnIndex("amount_dst_curr");
            tCursor.getColumnIndex("tsrid");
            tCursor.getColumnIndex("checkflag");
            final int IDX_FROMTYPE = tCursor.getColumnIndex("fromtype");
            final int IDX_TOTYPE = tCursor.getColumnIndex("totype");

            final int IDX_CURRENCY = aCursor.getColumnIndex("currency");
            final int IDX_LIMIT = aCursor.getColumnIndex("alimit");
            final int IDX_NAME = aCursor.getColumnIndex("name");
            final int IDX_TYPE = aCursor.getColumnIndex("atype");
            final int IDX_VALUE = aCursor.getColumnIndex("cvalue");

            // The maximum is the total number of rows in both cursors, for example 40 transactions
            // and 10 accounts give 50. The later single-value calls change only the progress, not
            // this maximum.
            publishProgress(0, tCursor.getCount() + aCursor.getCount());

            // The first line marks the format and its version; the second names the transaction
            // columns.
            builder.append("AZVM csv version;1\n");
            builder.append("Type;Time;Source;Destionation;Currency;Amount;Comment;Source acc. currency;Value; Dest. cat. currency\n");
            // The preference falls back to the resource default. It is compared with each row's
            // source and destination currency below.
            String defaultCurrency = PreferenceManager.getDefaultSharedPreferences(ImportExportActivity.this)
                    .getString("default_currency",
                            ImportExportActivity.this.getResources().getString(R.string.pref_default_currency));
            int i = 0;
            // Formats times in the device's default time zone with the pattern set on the next
            // line.
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            format.applyPattern("yyyy-MM-dd HH:mm:ss");
            while (tCursor.moveToNext()) {
                AccountType fromType;
                // A null source type means the transaction has no source account. The row is then
                // income, and the source name is left empty.
                if (tCursor.isNull(IDX_FROMTYPE)) {
                    fromType = null;
                } else {
                    fromType = AccountType.valueOf(tCursor.getInt(IDX_FROMTYPE));
                }
                AccountType toType = AccountType.valueOf(tCursor.getInt(IDX_TOTYPE));
                String type;
                // Money from an income category is income, as in the reports, not a transfer.
                if (fromType == null || fromType.equals(AccountType.INCOME_CATEGORY)) {
                    type = "I";
                } else if (toType.equals(AccountType.EXPENSE)) {
                    type = "E";
                } else {
                    type = "T";
                }
                // Each transaction row is
                // type;time;"source";"destination";currency;amount;"comment"; followed by the
                // optional currency columns.
                builder.append(type).append(";");
                Date time = new Date(tCursor.getLong(IDX_TIME));
                builder.append(format.format(time)).append(";");
                //from cat name
                builder.append("\"")
                        .append(fromType == null ? "" : tCursor.getString(IDX_FROMNAME))
                        .append("\";");
                //dest cat name
                builder.append("\"")
                        .append(tCursor.getString(IDX_TONAME))
                        .append("\";");
                //currency
                builder.append(defaultCurrency).append(";");
                //amount
                builder.append(StringUtils.formatDecimal2(tCursor.getDouble(IDX_AMOUNT)))
                        .append(";");
                //comment
                builder.append("\"").append(tCursor.getString(IDX_COMMENT)).append("\";");
                //amount in source currency    	currency     	amount in dest     currency
                String srcCurrency = tCursor.getString(IDX_AMOUNT_SRC_CURR);
                String dstCurrency = tCursor.getString(IDX_AMOUNT_DST_CURR);
                // When both sides share one foreign currency, only the source pair is written:
                // with EUR as default, a USD to USD row ends in "USD;12.00". When both sides are
                // in the default currency, this whole chain adds nothing, and the row ends after
                // the comment field.
                if (!defaultCurrency.equals(srcCurrency) && srcCurrency.equals(dstCurrency)) {
                    builder.append(srcCurrency).append(";").append(StringUtils.formatDecimal2(tCursor.getDouble(IDX_AMOUNT_SRC)));
                } else if (defaultCurrency.equals(srcCurrency) && !defaultCurrency.equals(dstCurrency)) {
                    // A default-currency source with a foreign destination: only the destination
                    // columns are filled.
                    builder.append(";").append(";").append(dstCurrency).append(";").append(StringUtils.formatDecimal2(tCursor.getDouble(IDX_AMOUNT_DST)));
                } else if (!defaultCurrency.equals(srcCurrency) || !defaultCurrency.equals(dstCurrency)) {
                    // Any other pair with a foreign side, including one with a default-currency
                    // side, fills the source columns and then the destination columns.
                    builder.append(srcCurrency).append(";").append(StringUtils.formatDecimal2(tCursor.getDouble(IDX_AMOUNT_SRC))).append(";").append(dstCurrency).append(";").append(StringUtils.formatDecimal2(tCursor.getDouble(IDX_AMOUNT_DST)));
                }
                builder.append("\n");
                // A single value updates only the position; onProgressUpdate keeps the maximum
                // from the first call.
                publishProgress(++i);
            }
            ImportExportActivity.this.getResources().getStringArray(R.array.account_edit_type);
            // The account section follows directly in the same text, after its own header line.
            builder.append("Type code;Name;Currency;Value;Limit\n");
            while (aCursor.moveToNext()) {
                // An expense account row ends after its currency field. Other types add the value
                // followed by ";", and credit accounts then add the limit, for example
                // type;name;EUR;150.00;500.00;.
                AccountType aType = AccountType.valueOf(aCursor.getInt(IDX_TYPE));
                builder.append(aType.toString()).append(";")
                        .append(aCursor.getString(IDX_NAME)).append(";")
                        .append(aCursor.getString(IDX_CURRENCY)).append(";");
                if (aType.equals(AccountType.EXPENSE)) {
                    builder.append("");
                } else {
                    builder.append(StringUtils.formatDecimal2(aCursor.getDouble(IDX_VALUE))).append(";");
                }
                if (aType.equals(AccountType.CREDIT)) {
                    builder.append(StringUtils.formatDecimal2(aCursor.getDouble(IDX_LIMIT))).append(";");
                }
                builder.append("\n");
                publishProgress(++i);
            }
            tCursor.close();
            aCursor.close();
            return builder.toString();
        }

        /**
         * Runs on the UI thread and writes the finished text to a new temp file. createTempFile
         * puts generated characters between the prefix and the ".csv" suffix. If
         * getExternalCacheDir returns null, createTempFile falls back to the default temp
         * directory.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            File outputDir = getExternalCacheDir();
            try {
                File file = File.createTempFile("AZVMoney-export-", ".csv", outputDir); // prefix, suffix, directory

                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                // This outputs the UTF-8 Byte Order Mark (BOM)
                try {
                    // The U+FEFF mark goes first, so programs that read the file can detect UTF-8
                    // before any text.
                    writer.write('\ufeff');
                    writer.write(result);
                } finally {
                    writer.close();
                }
                // doPostExport re-enables the export button; the catch below re-enables it when
                // writing fails.
                activity.doPostExport(fromTime, toTime, file);
            } catch (IOException ex) {
                ex.printStackTrace();
                btnExport.setEnabled(true);
                Snackbar.make(rootView, "Export failed", Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progress.setPrimaryProgress(values[0]);
            if (values.length > 1) {
                progress.setPrimaryMax(values[1]);
            }
            progress.invalidate();
            progressInfo.setText(progress.getPrimaryProgress() + "/" + progress.getPrimaryMax());
        }
    }

    /**
     * Imports a CSV file from a Uri in three stages: parse every row, create one expense account
     * for each payee with a negative amount, then insert one transaction per row. Failures are
     * stored in errorCode and errorText instead of being thrown, and onPostExecute reports them.
     */
    class ImportFromEasyMoney extends AsyncTask<Uri, Integer, Void> {

        /**
         * A null errorCode after doInBackground means success; onPostExecute tests only this
         * field.
         */
        String errorCode = null;
        String errorText = null;

        /**
         * Written on the background thread and read by onProgressUpdate for the label, and by the
         * catch-all handler for its message.
         */
        int stage = 0;
        int countInStage = 0;
        int maxInStage = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnImport.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            BufferedReader reader = null;
            try {
                // The first pass only counts lines: LineNumberReader skips to the end, and its
                // line number stays readable after close. The stream is then opened a second time
                // because this pass has consumed it.
                InputStream inputStream = getContentResolver().openInputStream(uris[0]);

                LineNumberReader lnr = new LineNumberReader(new InputStreamReader(inputStream));
                try {
                    lnr.skip(Long.MAX_VALUE);
                } finally {
                    lnr.close();
                }
                // The bar runs from 0 to 1000. Parsing fills the first 100, account creation the
                // next 100, and inserting transactions the last 800.
                int progressMax = 1000;
                int phase1Ratio = (int) (progressMax * 0.1);
                publishProgress(0, progressMax);
                int phase1Max = lnr.getLineNumber();
                maxInStage = lnr.getLineNumber();

                inputStream = getContentResolver().openInputStream(uris[0]);
                reader = new BufferedReader(new InputStreamReader(inputStream));

                Map<String, Long> accountNames = new HashMap<String, Long>();
                List<Row> rows = new ArrayList<Row>();

                SimpleDateFormat format1 = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                SimpleDateFormat format2 = new SimpleDateFormat("dd MM yyyy", Locale.US);
                String line;
                int i = 0;
                stage = 1;
                while ((line = reader.readLine()) != null) {
                    // Maps the line index onto the first 100 units. For example, with 200 counted
                    // lines, line index 100 publishes 100*100/200 = 50.
                    publishProgress((i * phase1Ratio) / phase1Max);
                    i++;
                    countInStage = i;
                    // The first line is a header and is skipped, but it still counts toward the
                    // line numbers used in error messages.
                    if (i == 1) {
                        continue;
                    }
                    try {
                        // Columns are payee, category, amount, status, date and remarks, in the
                        // order Row takes them. The date is tried first with a month name and then
                        // with a two-digit month.
                        List<String> elems = CsvUtils.parseLine(line);
                        Date date;
                        try {
                            date = format1.parse(elems.get(4));
                        } catch (ParseException pe) {
                            try {
                                date = format2.parse(elems.get(4));
                            } catch (ParseException e) {
                                errorCode = "P1";
                                errorText = "Unable to parse date on line " + i + ", " + e.getMessage();
                                // break ends parsing only. The account and transaction stages
                                // still run on the rows gathered before this line, and the error
                                // is reported at the end.
                                break;
                            }
                        }
                        Double current = Double.parseDouble(elems.get(2));
                        rows.add(new Row(elems.get(0), elems.get(1), current, elems.get(3), date, elems.get(5)));
                        // Only negative amounts are expenses that need a payee account. The map
                        // keeps one key per payee, so repeated payees share a single account, and
                        // its null value is replaced by the new id in stage 2.
                        if (current < 0) {
                            accountNames.put(elems.get(0), null);
                        }
                    } catch (Throwable e) {
                        errorCode = "P2";
                        errorText = "Unable to parse date on line " + i + ", " + e.getMessage();
                        break;
                    }
                }
                reader.close();
                Log.i(LOGTAG, "accounts: " + accountNames.keySet());
                Log.i(LOGTAG, "transactions: " + rows);

                // With no negative rows this is 0, and the loop below does not run, so its
                // division is never reached.
                int phase2Max = accountNames.keySet().size();
                int phase2Ratio = (int) (progressMax * 0.1);
                stage = 2;
                maxInStage = phase2Max;
                i = 0;

                String defaultCurrency = PreferenceManager.getDefaultSharedPreferences(ImportExportActivity.this)
                        .getString("default_currency",
                                ImportExportActivity.this.getResources().getString(R.string.pref_default_currency));

                ContentResolver cr = getContentResolver();
                // Each import creates a new "wallet" account in the default currency. Every
                // imported row moves money into it or out of it.
                Account debit = new Account("wallet", 0f, defaultCurrency, false);
                Long debitId = ContentUris.parseId(cr.insert(
                        Db.URI_ACCOUNT,
                        MoneyContentProvider.AccountBuilder.build(debit)));

                // Each new payee account gets a random color index in [0, colors).
                int colors = getResources().getStringArray(R.array.icon_color_names).length;
                Random random = new Random();

                for (String accountName : accountNames.keySet()) {
                    publishProgress(((i * phase2Ratio) / phase2Max) + phase1Ratio);
                    i++;
                    countInStage = i;
                    Account account = new Account();
                    account.setType(AccountType.EXPENSE);
                    account.setName(accountName);
                    account.setCurrency(defaultCurrency);
                    account.setCurrentValue(0f);
                    account.setCurrentValue(0f);
                    account.setIconColor(random.nextInt(colors));
                    // Replacing the value of an existing key is not a structural change, so this
                    // does not break iteration over keySet.
                    accountNames.put(accountName, ContentUris.parseId(cr.insert(
                            Db.URI_ACCOUNT,
                            MoneyContentProvider.AccountBuilder.build(account))));
                }


                int phase3Max = rows.size();
                int phase3Ratio = (int) (progressMax * 0.8);
                stage = 3;
                maxInStage = phase3Max;
                i = 0;
                for (Row row : rows) {
                    // Maps the row index into the last 800 units, offset by the first 200. For
                    // example, row 60 of 120 publishes 60*800/120 + 200 = 600.
                    publishProgress(((i * phase3Ratio) / phase3Max) + phase1Ratio + phase2Ratio);
                    i++;
                    countInStage = i;

                    Transaction transaction = new Transaction();
                    transaction.setTime(row.date);
                    transaction.setComment("");
                    // A positive or zero amount is income. It has no source account, it goes into
                    // the wallet, and the payee is kept as the comment.
                    if (row.amount >= 0) {
                        transaction.setAmount(row.amount);
                        transaction.setFromId(null);
                        transaction.setToId(debitId.intValue());
                        transaction.setComment(row.payeeItem);
                    } else {
                        // A negative row moves money from the wallet to the payee's expense
                        // account, and the sign is flipped: -12.5 becomes 12.5. The lookup is
                        // never null, because stage 2 inserted every payee of a negative row.
                        transaction.setFromId(debitId.intValue());
                        transaction.setToId(accountNames.get(row.payeeItem).intValue());
                        transaction.setAmount(-row.amount);
                    }
                    // Imported rows are all single-currency, so both values equal the amount.
                    transaction.setSrcCurrency(defaultCurrency);
                    transaction.setDstCurrency(defaultCurrency);
                    transaction.setValueInSrcCurr(transaction.getAmount());
                    transaction.setValueInDstCurr(transaction.getAmount());
                    Log.i(LOGTAG, row.toString());
                    Log.i(LOGTAG, transaction.toString());
                    cr.insert(MoneyContentProvider.URI_TRANSACTION, MoneyContentProvider.TransactionBuilder.build(transaction));
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorCode = e.getClass().getSimpleName();
                errorText = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = e.getClass().getSimpleName();
                errorText = e.getMessage();
            } catch (Throwable t) {
                // Builds the full stack trace, the message and the top frame's method, line and
                // file into errorText, after a header with the stage and counts, for example
                // "Unrecoverable error on 3, progress 17/120".
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                String trace = sw.toString();
                trace += "\n" + t.getMessage() +
                        "\nmethod: " + t.getStackTrace()[0].getMethodName() +
                        "\nline: " + t.getStackTrace()[0].getLineNumber() +
                        "\nfile: " + t.getStackTrace()[0].getFileName();
                errorCode = "U1000";
                errorText = String.format("Unrecoverable error on %d, progress %d/%d", stage, countInStage, maxInStage);
                errorText += "\n" + trace;
            } finally {
                if (reader != null) {
                    try {
                        // On success the reader was already closed after parsing. Closing a closed
                        // BufferedReader has no effect, so this close matters only when an
                        // exception skipped the first one.
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            btnImport.setEnabled(true);
            progress.setPrimaryProgress(0.0);
            progress.invalidate();
            if (errorCode == null) {
                Toast.makeText(ImportExportActivity.this, R.string.importexport_import_finish_success, Toast.LENGTH_SHORT).show();
                progressInfo.setText(R.string.importexport_import_finish_success);
            } else {
                progressInfo.setText("");
                new AlertDialog.Builder(ImportExportActivity.this)
                        .setTitle(R.string.importexport_import_finish_error_title)
                        .setMessage(String.format(ImportExportActivity.this.getString(R.string.importexport_import_finish_error), errorCode, errorText))
                        .setIcon(R.drawable.ic_launcher)
                        .setNegativeButton(R.string.close, null)
                        .show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first call sends two values, and it sets the maximum to 1000. The label
            // uses the stage fields rather than the values passed in.
            if(values.length==2){
                progress.setPrimaryMax(values[1]);
            }
            progress.setPrimaryProgress(values[0]);
            progress.invalidate();
            progressInfo.setText(String.format("%d: %d/%d", stage, countInStage, maxInStage));
        }

        /**
         * One parsed CSV line. Stage 3 uses only payeeItem, amount and date; the other fields
         * appear only in toString for logging.
         */
        class Row {
            String payeeItem;
            String category;
            Double amount;
            String status;
            Date date;
            String remarks;

            public Row(String payeeItem, String category, Double amount, String status, Date date, String remarks) {
                this.payeeItem = payeeItem;
                this.category = category;
                this.amount = amount;
                this.status = status;
                this.date = date;
                this.remarks = remarks;
            }

            @Override
            public String toString() {
                return "Row{" +
                        "payeeItem='" + payeeItem + '\'' +
                        ", category='" + category + '\'' +
                        ", amount=" + amount +
                        ", status='" + status + '\'' +
                        ", date=" + date +
                        ", remarks='" + remarks + '\'' +
                        '}';
            }
        }
    }


}
