/*
 * Lets the user export ledger data or import a file into it, with two checkboxes that act as a
 * pair to pick the direction. Export either runs a backup task or the inner report task. The
 * report task queries transactions and accounts for a date range and renders them as
 * semicolon-separated text or an HTML table. It writes a temp file and hands it to
 * shareExportFile, which sends it by email, through another app or to external storage. Import
 * first runs a backup export as an automatic copy, then opens a document picker; the picked URI
 * comes back through onActivityResult and is routed by the file type spinner. Background tasks
 * report through the shared progress bar and info text, and exportFile carries the temp file from
 * sharing to the email chooser result.
 */
package com.dalvenia.money.activity.importexportworker;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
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

import core.shared.lib.util.CsvParser;
import core.shared.lib.util.DateFormatter;
import core.shared.lib.util.FileUtils;
import core.shared.lib.util.PermissionHelper;
import core.shared.app.data.task.BackupTask;
import core.shared.app.data.task.MonefyImportTask;
import core.shared.app.data.task.TaskCallback;
import core.shared.app.model.Account;
import core.shared.app.model.AccountType;
import core.shared.app.model.Transaction;
import core.shared.app.util.CalendarUtils;

import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.money.R;
import com.dalvenia.money.activity.feedback.EmailFeedbackActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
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
 * Acts as its own task callback, so backup and import tasks built with this activity get progress,
 * completion and the host activity from the methods below.
 */
public class ImportExportActivity extends ActivityBase implements TaskCallback<Void, Integer, File> {
    // todo If we cancel sending email, file will be deleted immediately
    public File exportFile;
    public View rootView;
    public View dateContainer;
    public TextView dateFromView;
    public TextView dateToView;
    public Spinner modeSpinner;
    public Spinner targetSpinner;
    public SimpleProgressBar progressBar;
    public View disclaimerView;
    public Button importButton;
    public Button exportButton;
    public TextView logTextView;

    /**
     * Panels and buttons toggled by importSwitch and exportSwitch; only one settings panel and one
     * action button are visible at a time.
     */
    public View importSettings, exportSettings;
    public Spinner fileTypeSpinner;
    public CheckBox exportSwitch, importSwitch;

    /**
     * Preferences are applied before the layout is inflated, and initViews must bind the views
     * before setUpListeners attaches handlers to them. Permissions are checked last; a denial
     * closes the screen through onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        setContentView(R.layout.activity_import_export);
        initViews();
        setUpListeners();

        PermissionHelper.checkPermissions(this);
    }

    /**
     * Binds every view field and fills the three spinners. progressInfoView is bound here too, so
     * this must run before any task can report progress.
     */
    public final void initViews() {
        rootView = findViewById(R.id.importexport_root);
        dateContainer = findViewById(R.id.importexport_date);
        dateFromView = (TextView) findViewById(R.id.importexport_date_from);
        dateToView = (TextView) findViewById(R.id.importexport_date_to);
        modeSpinner = (Spinner) findViewById(R.id.importexport_mode);
        targetSpinner = (Spinner) findViewById(R.id.importexport_target);
        progressBar = (SimpleProgressBar) findViewById(R.id.importexport_progress);
        disclaimerView = findViewById(R.id.importexport_disclaimer);
        importButton = (Button) findViewById(R.id.importexport_import);
        exportButton = (Button) findViewById(R.id.importexport_export);
        logTextView = (TextView) findViewById(R.id.importexport_logtext);

        importSettings = findViewById(R.id.importexport_import_settings);
        exportSettings = findViewById(R.id.importexport_export_settings);
        fileTypeSpinner = (Spinner) findViewById(R.id.importexport_filetype);
        importSwitch = (CheckBox) findViewById(R.id.importexport_switch_import);
        exportSwitch = (CheckBox) findViewById(R.id.importexport_switch_export);

        // The spinner position is the export mode read by the export button: 0 binary backup, 1
        // semicolon text, 2 HTML table.
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        modeAdapter.addAll(Arrays.asList("Money Pro Binary Backup", "Excel csv report", "Excel xls"));
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The backup mode takes no date range, so the date row is hidden; positions 1 and
                // 2 pass both dates to ExportTask.
                switch (position) {
                    case 0:
                        dateContainer.setVisibility(View.GONE);
                        break;
                    case 1:
                    case 2:
                        dateContainer.setVisibility(View.VISIBLE);
                        break;
                    default:
                        throw new IllegalArgumentException("Unimplemented case: " + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Positions must match the switch in onActivityResult: 0 backup restore, 1 ImportTask, 2
        // the separate import task, and the last entry, whatever its index, starts the help email.
        ArrayAdapter<String> fileTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        fileTypeAdapter.addAll(Arrays.asList("Money pro binary", "EasyMoney csv", "Monefy csv (';' as separator)", getString(R.string.importexport_import_other)));
        fileTypeSpinner.setAdapter(fileTypeAdapter);

        // The order comes from a resource array and is read by position in shareExportFile: 0
        // email, 1 app chooser, 2 external storage.
        ArrayAdapter<String> targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        targetAdapter.addAll(getResources().getStringArray(R.array.importexport_target));
        targetSpinner.setAdapter(targetAdapter);
        // Bound here because onProgress and both inner tasks write to it.
        progressInfoView = (TextView) findViewById(R.id.importexport_progress_info);
        progressBar.setPrimaryProgress(0);
        progressBar.setSecondaryProgress(0);
        progressBar.setPrimaryColor(getResources().getColor(R.color.blue));
    }

    /**
     * Fills the default dates and then wires the click handlers. The last step checks
     * exportSwitch, which fires its listener and starts the screen in export mode.
     */
    public final void setUpListeners() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        CalendarUtils.normalize(calendar);

        // set up default dates
        calendar.add(Calendar.MONTH, -1);
        // The from field gets the date one month before today. Adding a month back to the same
        // calendar gives the to field, and both are written in the DateFormatter format that the
        // export button parses again later.
        dateFromView.setText(DateFormatter.format(calendar.getTime()));
        dateFromView.setOnClickListener(DatePickerFragment.createClickListener(this));

        calendar.add(Calendar.MONTH, 1);
        dateToView.setText(DateFormatter.format(calendar.getTime()));
        dateToView.setOnClickListener(DatePickerFragment.createClickListener(this));

        disclaimerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(ImportExportActivity.this, EmailFeedbackActivity.class);
                startActivity(emailIntent);
            }
        });

        fileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For any type but position 0 this shows a sample of the current date format and
                // the language-country pair as HTML, with newlines turned into <br/> tags;
                // position 0 clears the hint.
                logTextView.setText(position > 0 ? Html.fromHtml(String.format(("Please be sure that import date format and the separator matches of your import file. \n" +
                        "Current date format is: %s\n" +
                        "Locale: %s").replaceAll("\n", "<br/>"), "<b>" + DateFormatter.format(new Date()) + "</b>", "<b>" + getResources().getConfiguration().locale.getLanguage() + "-" + getResources().getConfiguration().locale.getCountry() + "</b>")) : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Dates are parsed from the view texts on each click, so a date chosen in the picker is
        // used without extra state. Mode 0 starts a backup export reporting to this activity,
        // whose onExportFinished shares the file; modes 1 and 2 start ExportTask. Any other
        // position does nothing.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set up date range.
                Date dateFrom = DateFormatter.parse(dateFromView.getText().toString());
                Date dateTo = DateFormatter.parse(dateToView.getText().toString());

                int mode = modeSpinner.getSelectedItemPosition();
                switch (mode) {
                    case 0:
                        BackupTask task = new BackupTask(ImportExportActivity.this);
                        task.setExportMode();
                        task.execute();
                        break;
                    case 1:
                    case 2:
                        // Adding zero passes the spinner position unchanged, so position 1 renders
                        // text and 2 renders HTML.
                        ExportTask exportTask = new ExportTask(ImportExportActivity.this, mode + 0);
                        exportTask.execute(dateFrom, dateTo);
                        break;
                }
            }
        });
        // Import always starts with a backup export. The file picker opens only from that backup's
        // completion callback, so picking never begins before the backup task reports a file.
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // autobackup
                TaskCallback<Void, Integer, File> exportCallback = new TaskCallback<Void, Integer, File>() {
                    @Override
                    public void onExportFinished(File publicExportFile) {
                        try {
                            // Copies the backup to the external export folder with "autobackup" as
                            // its extension and deletes the temp file. An IOException only shows a
                            // dialog, and the picker still opens.
                            createExportFile(publicExportFile, "autobackup");
                        } catch (IOException ex) {
                            new AlertDialog.Builder(ImportExportActivity.this)
                                    .setTitle("Unable to create backup").setIcon(R.drawable.ic_launcher_v2)
                                    .setMessage(ex.getMessage())
                                    .show();
                        }

                        // Any MIME type with the openable category, so the picker returns a URI
                        // that can be read through the content resolver.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            // Request code 2 routes the chosen URI to the import branch of
                            // onActivityResult.
                            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 2);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(ImportExportActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onProgress(Integer progressItem, Integer count, Integer max) {
                        // Forwards progress to the activity's own display so the backup shows on
                        // the same bar.
                        ImportExportActivity.this.onProgress(progressItem, count, max);
                    }

                    @Override
                    public void onImportFinished(File result) {
                        // This callback only serves the export run, so an import completion here
                        // is treated as a programming error.
                        throw new IllegalArgumentException("This handler used for export only");
                    }

                    @Override
                    public Activity getActivity() {
                        return ImportExportActivity.this;
                    }
                };
                // The backup is built with the anonymous callback rather than the activity, so its
                // completion opens the picker instead of sharing the file.
                BackupTask bt = new BackupTask(exportCallback);
                bt.setExportMode();
                bt.execute();
            }
        });

        // The two checkboxes act as a radio pair. Checking one unchecks and re-enables the other,
        // disables itself so it can't be unchecked directly, and swaps which settings panel and
        // button are shown. Uncheck events do nothing.
        importSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    exportSwitch.setChecked(false);
                    exportSwitch.setEnabled(true);
                    exportSettings.setVisibility(View.GONE);
                    exportButton.setVisibility(View.GONE);

                    importSwitch.setEnabled(false);
                    importSettings.setVisibility(View.VISIBLE);
                    importButton.setVisibility(View.VISIBLE);
                }
            }
        });
        exportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    importSwitch.setChecked(false);
                    importSwitch.setEnabled(true);
                    importSettings.setVisibility(View.GONE);
                    importButton.setVisibility(View.GONE);

                    exportSwitch.setEnabled(false);
                    exportSettings.setVisibility(View.VISIBLE);
                    exportButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Fires the export listener above, so export is the starting mode.
        exportSwitch.setChecked(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing happens on grant; on denial the screen shows a toast and finishes.
        PermissionHelper.handlePermissionsResult(this, requestCode, permissions, grantResults, new Runnable() {
            @Override
            public void run() {
                // on granted.
            }
        }, new Runnable() {
            @Override
            public void run() {
                // close activity, nothing to do here without permissions.
                Toast.makeText(ImportExportActivity.this, R.string.request_failed_permission_denied, Toast.LENGTH_SHORT).show();
                ImportExportActivity.this.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used by the export email chooser; the import-help email uses 3. The
        // chooser returns whatever resultCode it has.
        if (1 == requestCode) { // Email sending result
            // The null check stops a second result, or one that arrives when no email export is
            // pending, from acting. The file is deleted whatever the result code.
            if (exportFile != null) {
                exportFile.delete();
                exportFile = null;
                Toast.makeText(this, R.string.importexport_email_sent, Toast.LENGTH_SHORT).show();
            }
        }

        // Picker result for import; a cancelled pick with no data is ignored.
        if (2 == requestCode && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String file_description = "File Uri: " + uri.toString();
            String file_path = "File Path: " + new File(uri.getPath()).getPath();

            // Checked before the switch because this entry's index depends on the adapter size.
            if (fileTypeSpinner.getSelectedItemPosition() == fileTypeSpinner.getCount() - 1) {  // Other, email selection
                promptEmailImport(uri);
                return;
            }

            switch (fileTypeSpinner.getSelectedItemPosition()) {
                case 0: // binary backup
                    // Restores a binary backup; its completion arrives in onImportFinished.
                    BackupTask task = new BackupTask(this);
                    task.setSource(uri);
                    task.execute();
                    break;
                case 1:
                    ImportTask iTask = new ImportTask();
                    iTask.execute(uri);
                    break;
                case 2:
                    MonefyImportTask itask = new MonefyImportTask(this);
                    itask.setSource(uri);
                    itask.setFormat(MonefyImportTask.ImportFormat.MONEFY);
                    itask.execute();
                    break;
            }
        }
    }

    /**
     * Shares an export file according to the target spinner, then re-enables the export button
     * that ExportTask disabled. It is called both by ExportTask and, through onExportFinished, by
     * backup tasks. For email the file stays in exportFile until the chooser returns. For the app
     * chooser nothing here deletes it. For external storage createExportFile copies it and deletes
     * the original.
     */
    public void shareExportFile(final Date dateFrom, final Date dateTo, final File publicExportFile) {
        exportFile = publicExportFile;
        Uri uri = Uri.fromFile(exportFile);
        String emailSubjectPeriod = getResources().getString(R.string.importexport_email_subject, DateFormatter.format(dateFrom), DateFormatter.format(dateTo));
        String emailSubjectDateTime = getResources().getString(R.string.importexport_email_subject_simple, (new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH)).format(new Date()));

        // send using email, another app, any location where user can access this file.

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        switch (targetSpinner.getSelectedItemPosition()) {
            case 0: // email with attachment
                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.setType("vnd.android.cursor.dir/email");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                email.putExtra(Intent.EXTRA_STREAM, uri);
                email.putExtra(Intent.EXTRA_SUBJECT, emailSubjectDateTime);
                // Request code 1 makes onActivityResult delete the temp file when the chooser
                // returns.
                startActivityForResult(Intent.createChooser(email, getResources().getString(R.string.importexport_email_choose)), 1); //email
                break;
            case 1: // export to any place using application chooser: dropbox, bluetooth, etc
                Intent exportIntent = new Intent(android.content.Intent.ACTION_SEND);
                exportIntent.setType("application/octet-stream");
                exportIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubjectDateTime);
                exportIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Started without a request code, so nothing cleans up the file after this share.
                startActivity(Intent.createChooser(exportIntent, getResources().getString(R.string.importexport_email_choose)));
                break;
            case 2: // export to SD card
                try {
                    // Takes the text after the last dot when that dot comes after any path
                    // separator. For "report.csv" the dot is at 6 and there is no slash (-1), so
                    // the extension is "csv". A name with no dot gives -1 > -1, which is false,
                    // and the extension is empty.
                    String extension = exportFile.getName();
                    int dotPos = extension.lastIndexOf('.');
                    int slash = Math.max(extension.lastIndexOf('/'), extension.lastIndexOf('\\'));
                    if (dotPos > slash) {
                        extension = extension.substring(dotPos + 1);
                    } else {
                        extension = "";
                    }
                    // Null means the export folder could not be created, which selects the error
                    // dialog in the builder below.
                    final File target = createExportFile(exportFile, extension);

                    // Picks an open-folder prompt when the copy succeeded and an error dialog when
                    // it didn't. The prompt's yes button views the parent folder of the saved file
                    // with a "resource/folder" type.
                    AlertDialog.Builder builder = (target != null
                            ? new AlertDialog.Builder(ImportExportActivity.this)
                            .setIcon(R.drawable.ic_launcher_v2)
                            .setTitle(R.string.importexport_export_open_title)
                            .setMessage(getString(R.string.importexport_export_open_message, target.getAbsolutePath()))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri selectedUri = Uri.fromFile(target.getParentFile());
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(selectedUri, "resource/folder");

                                    // Checked before starting because no installed app may handle
                                    // a folder view intent, and startActivity would then throw.
                                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                                        startActivity(intent);
                                    } else {
                                        // no file explorer app is installed on the device
                                        new AlertDialog.Builder(ImportExportActivity.this)
                                                .setTitle(R.string.importexport_export_open_error_title)
                                                .setMessage(R.string.importexport_export_open_error_message)
                                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            : new AlertDialog.Builder(ImportExportActivity.this)
                            .setTitle(R.string.importexport_export_error_title)
                            .setMessage(getString(R.string.importexport_export_error_message, "Unable to save to external storage."))
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                    builder.show();
                } catch (IOException ex) {
                    (new AlertDialog.Builder(ImportExportActivity.this)
                            .setTitle(R.string.importexport_export_error_title)
                            .setMessage(getString(R.string.importexport_export_error_message, ex.getMessage()))
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })).show();
                }
                break;
        }
        // Re-enabled even when saving failed, so another export can start.
        exportButton.setEnabled(true);
    }

    /**
     * Copies a file into an "export" folder at the root of external storage, named with a fixed
     * prefix, the current time and the given extension, then deletes the source. The time uses
     * dots instead of colons ("HH.mm.ss"), so the name has no colons. Returns null when the folder
     * can't be created. If the copy throws, the source is not deleted.
     */
    public File createExportFile(File tempImportFile, String extension) throws IOException {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH);
        String date = sd.format(new Date());
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "export";
        String fileName = "Money Pro export " + date + "." + extension;

        File externalFolder = new File(path);
        // mkdirs returns false when the folder already exists, so isDirectory accepts an existing
        // folder.
        if (externalFolder.mkdirs() || externalFolder.isDirectory()) {
            File exportFile = new File(path + File.separator + fileName);
            FileUtils.copy(tempImportFile, exportFile);
            // After this the caller's file no longer exists at its old path.
            tempImportFile.delete();
            return exportFile;
        }
        return null;
    }

    /**
     * Asks for a short description of a file type the app can't import. On yes it opens an email
     * chooser with that description in the subject and body, and attaches the picked URI only if
     * the checkbox stays checked.
     */
    public final void promptEmailImport(final Uri uri) {

        // Density is truncated to an int, so on a 1.5 density screen the factor is 1 and the
        // padding is 10 pixels; on 3.0 it is 30.
        final int factor = (int) getResources().getDisplayMetrics().density;
        final TextView messageView = new TextView(this);
        messageView.setText(R.string.importexport_import_helpus);
        final EditText importTitle = new EditText(this);
        importTitle.setHint(R.string.importexport_import_hint);
        final CheckBox attachCheckbox = new CheckBox(this);
        attachCheckbox.setText(R.string.importexport_import_attach);
        attachCheckbox.setChecked(true);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(messageView);
        container.addView(importTitle);
        container.addView(attachCheckbox);
        container.setPadding(10 * factor, 10 * factor, 10 * factor, 10 * factor);

        AlertDialog.Builder builder = (new AlertDialog.Builder(this))
                .setIcon(R.drawable.ic_launcher_v2)
                .setTitle(R.string.importexport_import_title)
                .setView(container)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = importTitle.getText().toString();
                        // The typed description goes into both the subject and the formatted body;
                        // an empty description still sends.
                        String emailTitle = "[Ledger App]: Import " + title;
                        String emailBody = String.format(getString(R.string.importexport_import_email), title);
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        if (attachCheckbox.isChecked()) { // add attachment
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

                        startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.importexport_email_choose)), 3); //email
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Filled in initViews; the progress text is shared by the activity's callback and both inner
     * tasks.
     */
    public TextView progressInfoView;

    /**
     * Backup tasks pass no date range, so the current date fields are parsed and handed to
     * shareExportFile along with the file.
     */
    @Override
    public void onExportFinished(File result) {
        shareExportFile(DateFormatter.parse(dateFromView.getText().toString()),
                DateFormatter.parse(dateToView.getText().toString()),
                result);
        Snackbar.make(rootView, getString(R.string.importexport_export_finished), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onImportFinished(File result) {
        Snackbar.make(rootView, getString(R.string.importexport_import_finished), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the first value as a label before count/max; for example (1, 40, 200) reads "1:
     * 40/200". The bar takes the count as progress and the max as its maximum.
     */
    @Override
    public void onProgress(Integer i, Integer v1, Integer v2) {
        progressBar.setPrimaryProgress(v1);
        progressBar.setPrimaryMax(v2);
        progressBar.invalidate();
        progressInfoView.setText(String.format("%d: %d/%d", i, v1, v2));
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Builds the report in doInBackground from the transaction and account providers, then in
     * onPostExecute writes it to a temp file and passes it to shareExportFile. Mode 1 gives
     * semicolon-separated lines; mode 2 gives an HTML table saved with an xls extension. Any other
     * mode throws in the constructor.
     */
    public class ExportTask extends AsyncTask<Date, Integer, String> {
        /**
         * Markup pieces fixed by mode in the constructor. Each row is rowStart, cells joined by
         * cellSeparator, then rowEnd, so the same building code serves both formats.
         */
        public final String cellSeparator;
        public final String rowStart, rowEnd, tableStart, tableEnd, docStart, docEnd;
        /**
         * Render mode, 1 text or 2 HTML; onPostExecute also uses it to pick the file extension.
         */
        public int mode = 0;

        public Date startDate, endDate;
        public ImportExportActivity activity;

        public ExportTask(ImportExportActivity activity, int mode) {
            this.activity = activity;
            this.mode = mode;
            // In mode 2 rowStart opens the first cell and rowEnd closes the last, so the separator
            // only has to close one cell and open the next.
            switch (mode) {
                case 1:
                    cellSeparator = ";";
                    docStart = tableStart = rowStart = "";
                    docEnd = tableEnd = "";
                    rowEnd = "\n";
                    break;
                case 2:
                    cellSeparator = "</td><td>";
                    docStart = "<html>\n";
                    docEnd = "</html>\n";
                    tableStart = "<table>\n";
                    tableEnd = "</table>\n";
                    rowStart = "<tr><td>";
                    rowEnd = "</td></tr>\n";
                    break;
                default:
                    throw new IllegalArgumentException("No such render mode: " + mode);
            }
        }

        /**
         * Header cells are bold only in the HTML mode; the text mode returns them unchanged.
         */
        public final String wrapCell(String value) {
            switch (mode) {
                case 2:
                    return "<b>" + value + "</b>";
                case 1:
                    return value;
                default:
                    throw new IllegalArgumentException("No such mode: " + mode);
            }
        }

        /**
         * Expects two dates, start then end. The end is stretched to the last millisecond of its
         * day, so the range includes the whole end day.
         */
        @Override
        public String doInBackground(Date... params) {
            startDate = params[0];
            endDate = params[1];
            // 24*3600*1000 - 1 = 86,399,999 ms, so an end date at midnight becomes 23:59:59.999 of
            // the same day. The product fits in an int. The stretched value is also what the
            // header row and shareExportFile receive.
            endDate = new Date(endDate.getTime() + 24 * 3600 * 1000 - 1);


            // Transaction times use DateFormatter's pattern when it has one, else day/month/year
            // with seconds.
            SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            df.applyPattern(DateFormatter.getPattern() == null ? "dd/MM/yyyy HH:mm:ss" : DateFormatter.getPattern());

            StringBuilder resultBuilder = new StringBuilder();

            ContentResolver cr = getContentResolver();
            // Both bounds are inclusive millisecond timestamps, matching the stretched end date;
            // rows come oldest first.
            Cursor transactionCursor = cr.query(Db.URI_TRANSACTION_WITH_DETAILS, new String[]{
                            "amount_src",
                            "amount_dst",
                    }, "timestamp>=? and timestamp <= ?",
                    new String[]{startDate.getTime() + "", endDate.getTime() + ""}, "timestamp asc");
            // Accounts are listed sorted by type code.
            Cursor accountCursor = cr.query(Db.URI_ACCOUNT, null, null, null,
                    "atype asc");

            // Column indices are looked up once, and each row's values are read by these positions
            // inside the loops.
            int idxFromName = transactionCursor.getColumnIndex("fromname");
            int idxToName = transactionCursor.getColumnIndex("toname");
            int idxTimestamp = transactionCursor.getColumnIndex("timestamp");
            int idxAmount = transactionCursor.getColumnIndex("amount");
            int idxComment = transactionCursor.getColumnIndex("comment");
            int idxAmountSrc = transactionCursor.getColumnIndex("amount_src");
            int idxAmountSrcCurr = transactionCursor.getColumnIndex("amount_src_curr");
            int idxAmountDst = transactionCursor.getColumnIndex("amount_dst");
            int idxAmountDstCurr = transactionCursor.getColumnIndex("amount_dst_curr");
            int idxTrId = transactionCursor.getColumnIndex("tsrid");
            int idxCfg = transactionCursor.getColumnIndex("checkflag");
            int idxFromType = transactionCursor.getColumnIndex("fromtype");
            int idxToType = transactionCursor.getColumnIndex("totype");

            int idxId = accountCursor.getColumnIndex("_id");
            int idxCurrency = accountCursor.getColumnIndex("currency");
            int idxLimit = accountCursor.getColumnIndex("alimit");
            int idxName = accountCursor.getColumnIndex("name");
            int idxType = accountCursor.getColumnIndex("atype");
            int idxValue = accountCursor.getColumnIndex("cvalue");

            // Progress info (0th index - progress, 1st index - max)
            publishProgress(0, transactionCursor.getCount() + accountCursor.getCount());

            // HEADER
            resultBuilder
                    .append(docStart)
                    .append(tableStart);
            // Two title rows come before the column header: a format version cell, then the time
            // range with its start and end.
            resultBuilder
                    .append(rowStart)
                    .append("Money Pro export, version: ")
                    .append(cellSeparator)
                    .append("1")
                    .append(rowEnd);
            resultBuilder
                    .append(rowStart)
                    .append(getString(R.string.importexport_header_time_range))
                    .append(cellSeparator)
                    .append(DateFormatter.format(startDate))
                    .append(cellSeparator)
                    .append(DateFormatter.format(endDate))
                    .append(rowEnd);

            // Eleven column titles, in the order the transaction rows fill them: type, time,
            // source, destination, currency, amount, comment, then source currency and value, then
            // destination currency and value.
            resultBuilder
                    .append(rowStart)
                    .append(wrapCell(getString(R.string.importexport_header_type)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_time)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_source)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_destination)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_currency)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_amount)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_comment)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_src_cat_)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_src_val)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_dst_cat_)))
                    .append(cellSeparator)
                    .append(wrapCell(getString(R.string.importexport_header_dst_val)))
                    .append(rowEnd);
            // TRANSACTIONS
            final String defaultCurrency = PreferenceManager.getDefaultSharedPreferences(ImportExportActivity.this).
                    getString("default_currency", getResources().getString(R.string.pref_default_currency));

            // Initialize layer transactions to 0
            Map<Integer, Double> accountTrLayer = new HashMap<Integer, Double>();
            // Counts both transactions and accounts, matching the maximum published above as their
            // sum.
            int processedRows = 0;

            while (transactionCursor.moveToNext()) {
                Transaction transaction = Transaction.RecordReader.fromCursor(transactionCursor);

                // Every account a transaction touches starts at zero, so the updates below can
                // read its value back.
                if (!accountTrLayer.containsKey(transaction.getFromAccountId())) {
                    Double layer = (double) 0;
                    accountTrLayer.put(transaction.getFromAccountId(), layer);
                }
                if (!accountTrLayer.containsKey(transaction.getToAccountId())) {
                    Double layer = (double) 0;
                    accountTrLayer.put(transaction.getToAccountId(), layer);
                }


                // Type
                AccountType typeFrom = null, typeTo = null;
                // A null source type marks a transaction with no source account, which is classed
                // as income below; the destination type is read without that check.
                if (!transactionCursor.isNull(idxFromType))
                    typeFrom = AccountType.fromCode(transactionCursor.getInt(idxFromType));
                typeTo = AccountType.fromCode(transactionCursor.getInt(idxToType));

                // Write row
                resultBuilder.append(rowStart);

                // Net change per account. Income adds the amount to the destination. Expense
                // subtracts it from the source. A transfer moves it from source to
                // destination. For example, a transfer of 50 from A to B gives A -50 and B +50.
                if (typeFrom == null || AccountType.INCOME_CATEGORY.equals(typeFrom)) { // income
                    resultBuilder.append(getString(R.string.transfer_lbl_income));
                    accountTrLayer.put(transaction.getToAccountId(), accountTrLayer.get(transaction.getToAccountId()) + transaction.getAmount());
                } else if (typeTo.equals(AccountType.EXPENSE)) { // expense
                    resultBuilder.append(getString(R.string.transfer_lbl_expense));
                    accountTrLayer.put(transaction.getFromAccountId(), accountTrLayer.get(transaction.getFromAccountId()) - transaction.getAmount());
                } else {
                    resultBuilder.append(getString(R.string.transfer_lbl_transfer));
                    accountTrLayer.put(transaction.getFromAccountId(), accountTrLayer.get(transaction.getFromAccountId()) - transaction.getAmount());
                    accountTrLayer.put(transaction.getToAccountId(), accountTrLayer.get(transaction.getToAccountId()) + transaction.getAmount());
                }

                // The source name is blank for rows with no source. The currency column always
                // shows the default currency next to the main amount.
                resultBuilder.append(cellSeparator)
                        // Date/Time
                        .append(df.format(new Date(transactionCursor.getLong(idxTimestamp))))
                                // From
                        .append(cellSeparator)
                        .append(typeFrom == null ? "" : transactionCursor.getString(idxFromName))
                                // To
                        .append(cellSeparator)
                        .append(transactionCursor.getString(idxToName))
                                // Amount/currency
                        .append(cellSeparator)
                        .append(defaultCurrency)
                        .append(cellSeparator)
                        .append(DateFormatter.formatNumber(transactionCursor.getDouble(idxAmount)))
                                // Comment
                        .append(cellSeparator)
                        .append(transactionCursor.getString(idxComment))
                                // Src curr, amount, Dst Curr, amount.
                        .append(cellSeparator);
                // The foreign-currency cells are filled only when a side differs from the default
                // currency; otherwise two empty cells keep the columns in place. With default
                // "USD" and source "EUR", this side writes "EUR", a separator, the source amount
                // and a separator.
                String srcCurr = transactionCursor.getString(idxAmountSrcCurr);
                String dstCurr = transactionCursor.getString(idxAmountDstCurr);
                if (srcCurr.equals(defaultCurrency)) {
                    resultBuilder
                            .append(cellSeparator)
                            .append(cellSeparator);
                } else {
                    resultBuilder
                            .append(srcCurr)
                            .append(cellSeparator)
                            .append(DateFormatter.formatNumber(transactionCursor.getDouble(idxAmountSrc)))
                            .append(cellSeparator);
                }
                if (dstCurr.equals(defaultCurrency)) {
                    resultBuilder
                            .append(cellSeparator)
                            .append(cellSeparator);
                } else {
                    resultBuilder
                            .append(dstCurr)
                            .append(cellSeparator)
                            .append(DateFormatter.formatNumber(transactionCursor.getDouble(idxAmountDst)))
                            .append(cellSeparator);
                }
                resultBuilder.append(rowEnd);

                // A single value updates only the progress; the maximum set at the start stays.
                publishProgress(++processedRows);
            }

            resultBuilder.append(tableEnd);

            // ACCOUNTS
            resultBuilder.append(tableStart);
            // A nearly empty row separates the two tables, and the account column titles follow.
            resultBuilder
                    .append(rowStart).append(cellSeparator).append(rowEnd)
                    .append(rowStart)
                    // Type
                    .append(wrapCell(getString(R.string.importexport_header_type)))
                    .append(cellSeparator)
                            // Name
                    .append(wrapCell(getString(R.string.importexport_header_time)))
                    .append(cellSeparator)
                            // CCY
                    .append(wrapCell(getString(R.string.importexport_header_currency)))
                    .append(cellSeparator)
                            // Business value (current)
                    .append(wrapCell(getString(R.string.importexport_header_current_value)))
                    .append(cellSeparator)
                            // Business value (limit)
                    .append(wrapCell(getString(R.string.importexport_header_limit)))
                    .append(cellSeparator)
                            // Change
                    .append(wrapCell(getString(R.string.importexport_header_change)))
                    .append(rowEnd);
            // Each account row reads the net changes collected in accountTrLayer during the
            // transaction pass, so this loop must run after that one.
            while (accountCursor.moveToNext()) {
                resultBuilder.append(rowStart);
                AccountType type = AccountType.fromCode(accountCursor.getInt(idxType));
                // Types outside these five leave the type cell empty.
                switch (type) {
                    case INCOME_CATEGORY:
                        resultBuilder.append(getString(R.string.account_edit_income));
                        break;
                    case EXPENSE:
                        resultBuilder.append(getString(R.string.account_edit_expense));
                        break;
                    case DEBIT:
                        resultBuilder.append(getString(R.string.account_edit_debit));
                        break;
                    case CREDIT:
                        resultBuilder.append(getString(R.string.account_edit_credit));
                        break;
                    case FINANCIAL_ASSET:
                        resultBuilder.append(getString(R.string.account_edit_fa));
                        break;
                }
                // The current value is blank for income and expense categories, and the limit is
                // filled only for credit accounts. An account with no transactions in the range
                // gets a change of 0.0. Each row ends with an extra separator before rowEnd.
                resultBuilder
                        // Name
                        .append(cellSeparator)
                        .append(accountCursor.getString(idxName))
                                // CCY
                        .append(cellSeparator)
                        .append(accountCursor.getString(idxCurrency))
                                // Current Business value
                        .append(cellSeparator)
                        .append(type.equals(AccountType.EXPENSE) || type.equals(AccountType.INCOME_CATEGORY) ? "" : DateFormatter.formatNumber(accountCursor.getDouble(idxValue)))
                                // Limit (only for credit cards)
                        .append(cellSeparator)
                        .append(!type.equals(AccountType.CREDIT) ? "" : DateFormatter.formatNumber(accountCursor.getDouble(idxLimit)))
                                // Account total change
                        .append(cellSeparator)
                        .append(DateFormatter.formatNumber(accountTrLayer.containsKey(accountCursor.getInt(idxId)) ? accountTrLayer.get(accountCursor.getInt(idxId)) : 0.0))
                        .append(cellSeparator)
                        .append(rowEnd);

                publishProgress(++processedRows);
            }
            resultBuilder.append(tableEnd);

            resultBuilder.append(docEnd);
            transactionCursor.close();
            accountCursor.close();

            return resultBuilder.toString();
        }

        /**
         * The first value is the progress; a second value, sent once at the start, sets the
         * maximum. The text shows progress/max as read back from the bar.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setPrimaryProgress(values[0]);
            if (values.length > 1) {
                progressBar.setPrimaryMax(values[1]);
            }
            progressBar.invalidate();
            progressInfoView.setText(progressBar.getPrimaryProgress() + "/" + progressBar.getPrimaryMax());
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // App-specific external cache folder; if it is null, File.createTempFile falls back to
            // the default temp directory.
            File privateFolder = ImportExportActivity.this.getExternalCacheDir();
            try {
                String extension = "";
                switch (mode) {
                    case 1:
                        extension = "csv";
                        break;
                    case 2:
                        extension = "xls";
                        break;
                }
                // The extension follows the mode, csv for 1 and xls for 2; the rest of the name is
                // generated by createTempFile.
                File result_file = File.createTempFile("LedgerApp-export-", "." + extension, privateFolder);
                OutputStream fos = new FileOutputStream(result_file);
                Writer writer = new OutputStreamWriter(fos, "UTF-8");
                // A byte order mark is written as the first character so readers can recognise the
                // file as UTF-8.
                writer.write(0xFEFF);
                writer.write(result);
                writer.close();
                // Passes the stretched end date, so the share sees the last millisecond of the
                // chosen day.
                activity.shareExportFile(startDate, endDate, result_file);
            } catch (IOException ex) {
                ex.printStackTrace();
                // On a write failure the button is re-enabled here, because shareExportFile, which
                // normally does it, is never reached.
                exportButton.setEnabled(true);
                Toast.makeText(ImportExportActivity.this, getString(R.string.importexport_export_error_message, ex.getMessage()), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Disabled for the whole run so a second export can't start; it is re-enabled in
         * shareExportFile or on failure.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            exportButton.setEnabled(false);
        }
    }

    /**
     * Imports a CSV file in three stages. Stage 1 counts the lines and parses the rows, stage 2
     * creates a wallet account and one expense account per spending payee, and stage 3 inserts one
     * transaction per row. Progress is mapped onto a bar of 1000: parsing takes the first tenth,
     * accounts the second, transactions the last eight tenths. Failures are stored as a code and
     * message and shown in onPostExecute instead of being thrown.
     */
    public class ImportTask extends AsyncTask<Uri, Integer, Void> {

        /**
         * Null means success. The codes are P1 for a bad date, P2 for another row failure, F1 for
         * file not found, F2 for other I/O errors and U1000 for anything else.
         */
        public String errorCode = null;
        public String errorMessage = null;
        /**
         * Stage is 1 while parsing, 2 for accounts and 3 for transactions; progress and
         * progressMax count within that stage. They are written on the worker thread and read in
         * onProgressUpdate and in the U1000 message.
         */
        public int stage = 0;
        public int progress = 0;
        public int progressMax = 0;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            importButton.setEnabled(false);
        }

        /**
         * params[0] is the picked content URI. It is opened twice, once to count the lines and
         * once to parse them.
         */
        @Override
        public Void doInBackground(Uri... params) {
            try {
                // Count rows
                LineNumberReader lnr = new LineNumberReader(new InputStreamReader(getContentResolver().openInputStream(params[0])));
                // LineNumberReader counts line terminators while skipping, so afterwards
                // getLineNumber holds the line count used to scale stage 1 progress.
                lnr.skip(Long.MAX_VALUE);

                // Sets the bar maximum to 1000; later calls send only progress values on that
                // scale.
                publishProgress(0, 1000);

                // close reader
                lnr.close();

                int rows = lnr.getLineNumber();

                // Progress
                int progressCount = 1000;
                // One tenth of the bar, 100 units, is the width of each of the first two stages.
                int fraction = progressCount / 10;

                // Open file
                progressMax = lnr.getLineNumber();
                BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(params[0])));
                Map<String, Long> accounts = new HashMap<String, Long>();
                List<ImportRow> chunks = new ArrayList<ImportRow>();
                int i = 0;
                String line;
                // Dates are tried first as day, English month abbreviation and year separated by
                // spaces, then as day, month number and year.
                SimpleDateFormat df1 = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                SimpleDateFormat df2 = new SimpleDateFormat("dd MM yyyy", Locale.US);

                stage = 1;

                // Parse csv; the first line is the header
                while ((line = br.readLine()) != null) {
                    // Scaled before the header check, so the header line counts too. With 50 lines
                    // the 25th call uses i = 24 and sends 24*100/50 = 48.
                    publishProgress((int) (i++ * fraction / rows));
                    progress = i;
                    // The first line is the header and is skipped.
                    if (i == 1) {
                        continue;
                    }

                    try {
                        // Columns by index: 0 payee, 1 category, 2 amount, 3 status, 4 date, 5
                        // remarks. A row with a missing cell throws from get and is reported as
                        // P2.
                        List<String> row = CsvParser.parse(line);
                        Date date;
                        Double amount;
                        String payee, category, status, remarks;
                        try {
                            date = df1.parse(row.get(4));
                        } catch (ParseException e) {
                            try {
                                date = df2.parse(row.get(4));
                            } catch (ParseException es) {
                                errorCode = "P1";
                                errorMessage = "Unable to parse date on line " + i + ", " + es.getMessage();
                                // Stops reading at the first bad date. Rows collected so far are
                                // still written in stages 2 and 3, and P1 is shown at the end.
                                break;
                            }
                        }

                        // A non-numeric amount throws NumberFormatException, which the catch below
                        // reports as P2.
                        amount = Double.parseDouble(row.get(2));
                        payee = row.get(0);
                        category = row.get(1);
                        status = row.get(3);
                        remarks = row.get(5);
                        chunks.add(new ImportRow(payee,
                                category, amount,
                                status, date, remarks));
                        // Only payees with a negative amount get an expense account. The null
                        // value is replaced by the new account id in stage 2, and a repeated payee
                        // keeps a single key.
                        if (amount < 0) {
                            accounts.put(row.get(0), null);
                        }
                    } catch (Throwable es) {
                        errorCode = "P2";
                        errorMessage = "Unable to parse date on line " + i + ", " + es.getMessage();
                        break;
                    }

                }
                // Reached when the loop ends normally or breaks; an exception from readLine goes
                // to the F2 handler instead.
                br.close();

                String accountsInfo = "accounts: " + accounts.keySet();
                String transactionsInfo = "transactions: " + chunks;

                // create "wallet" account
                int accountsNumber = accounts.keySet().size();

                // From here progress and progressMax count accounts rather than lines.
                stage = 2;
                progressMax = accountsNumber;

                final String defaultCurrency = PreferenceManager.getDefaultSharedPreferences(ImportExportActivity.this)
                        .getString("default_currency", getResources().getString(R.string.pref_default_currency));
                ContentResolver resolver = getContentResolver();
                Uri uri;
                Long walletInCurrencyId;

                // A wallet account in the default currency is created on every run, even when no
                // rows were parsed; all imported rows move money into or out of it.
                Account wallet = new Account("wallet", 0f, defaultCurrency, false);
                uri = resolver.insert(Db.URI_ACCOUNT, Account.AccountConverter.toContentValues(wallet));
                walletInCurrencyId = ContentUris.parseId(uri);

                // write expense accounts
                int colorLength = getResources().getStringArray(R.array.icon_color_names).length;
                // Each expense account gets a random color index from 0 up to, but not including,
                // the number of color names.
                Random rand = new Random();
                int processedAccounts = 0;
                for (String key : accounts.keySet()) {
                    // Stage 2 maps onto 100..200. With 4 accounts the third call sends 2*100/4 +
                    // 100 = 150. When there are no expense accounts the loop body never runs, so
                    // accountsNumber is never a divisor.
                    publishProgress((int) (processedAccounts++ * fraction / accountsNumber + fraction));
                    progress = processedAccounts;
                    Account account = new Account();
                    account.setType(AccountType.EXPENSE);
                    account.setName(key);
                    account.setCurrency(defaultCurrency);
                    account.setValue(0f);
                    account.setValue(0f);
                    account.setColor(rand.nextInt(colorLength));

                    uri = resolver.insert(Db.URI_ACCOUNT, Account.AccountConverter.toContentValues(account));
                    // Replacing the value of an existing key while iterating keySet does not
                    // change the map's structure, so the iteration is not disturbed.
                    accounts.put(key, ContentUris.parseId(uri));
                }

                int transactionsNumber = chunks.size();
                // From here progress and progressMax count transactions.
                stage = 3;
                progressMax = transactionsNumber;

                // write transactions
                processedAccounts = 0;
                for (ImportRow chunk : chunks) {
                    // Stage 3 maps onto 200..1000 as processed*100*8/total + 200. With 10 rows the
                    // sixth call sends 5*800/10 + 200 = 600.
                    publishProgress((int) (processedAccounts++ * fraction * 8 / transactionsNumber + fraction + fraction));
                    progress = processedAccounts;

                    Transaction transaction = new Transaction();
                    transaction.setDate(chunk.date);
                    transaction.setComment("");
                    // Zero and positive amounts are income into the wallet with no source, with the payee
                    // kept as comment. Other rows are expenses from the wallet to the payee's
                    // account, stored as a positive amount. For example, -12.5 becomes 12.5.
                    if (chunk.amount >= 0) {
                        transaction.setAmount(chunk.amount);
                        // create income account
                        transaction.setFromAccountId((Integer) null);
                        transaction.setToAccountId(walletInCurrencyId.intValue());
                        transaction.setComment(chunk.payee);
                    } else {
                        // The payee is in accounts because every negative row added its key in
                        // stage 1.
                        transaction.setFromAccountId(walletInCurrencyId.intValue());
                        transaction.setToAccountId(accounts.get(chunk.payee).intValue());
                        transaction.setAmount(-chunk.amount);
                    }
                    // Both sides use the default currency with the same amount, so the export
                    // report leaves its foreign-currency cells empty for these rows while the
                    // default currency stays unchanged.
                    transaction.setSrcCurrency(defaultCurrency);
                    transaction.setDstCurrency(defaultCurrency);
                    transaction.setSrcAmount(transaction.getAmount());
                    transaction.setDstAmount(transaction.getAmount());

                    chunk.toString();
                    transaction.toString();
                    // One insert per row with no batching. A failure partway leaves the earlier
                    // rows and all accounts in place and is reported as U1000.
                    resolver.insert(Db.URI_TRANSACTION, Transaction.RecordReader.toContentValues(transaction));
                }
            } catch (FileNotFoundException fnfe) {
                // Thrown when the content URI can't be opened.
                fnfe.printStackTrace();
                errorCode = "F1";
                errorMessage = fnfe.getMessage();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorCode = "F2";
                errorMessage = ioe.getMessage();
            } catch (Throwable t) {
                // Builds a detailed message from the stack trace and its top frame, then prefixes
                // the stage and in-stage progress, for example "Unrecoverable error on 3, progress
                // 12/40".
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                errorMessage = sw.toString()
                        + "\n" + t.getMessage()
                        + "\nmethod: " + t.getStackTrace()[0].getMethodName()
                        + "\nline: " + t.getStackTrace()[0].getLineNumber()
                        + "\nfile: " + t.getStackTrace()[0].getFileName();
                errorCode = "U1000";
                errorMessage = String.format("Unrecoverable error on %d, progress %d/%d", stage, progress, progressMax)
                        + "\n" + errorMessage;
            }
            return null;
        }

        /**
         * Runs on the UI thread after the work. It resets the bar and shows either a success toast
         * and text or a dialog with the stored code and message.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            importButton.setEnabled(true);
            progressBar.setPrimaryProgress(0);
            progressBar.invalidate();

            // Only errorCode decides success, so a P1 or P2 stop after partial writes lands in the
            // error branch.
            if (errorCode == null) { // successfull import
                Toast.makeText(ImportExportActivity.this, R.string.importexport_import_finish_success, Toast.LENGTH_SHORT).show();
                progressInfoView.setText(R.string.importexport_import_finish_success);
            } else {
                progressInfoView.setText("");
                final AlertDialog.Builder ad = new AlertDialog.Builder(ImportExportActivity.this)
                        .setTitle(R.string.importexport_import_finish_error_title)
                        .setMessage(String.format(getString(R.string.importexport_import_finish_error), errorCode, errorMessage))
                        .setIcon(R.drawable.ic_launcher_v2)
                        .setNegativeButton(R.string.close, null);
                ad.show();
            }
        }

        /**
         * Two values come only from the first call, which sets the maximum to 1000. The text shows
         * the stage and in-stage counts rather than the bar value.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values.length == 2) {
                progressBar.setPrimaryMax(values[1]);
            }
            progressBar.setPrimaryProgress(values[0]);
            progressBar.invalidate();
            progressInfoView.setText(String.format("%d: %d/%d", stage, progress, progressMax));
        }

        /**
         * Holds one parsed CSV row between stage 1 and stage 3; toString feeds the
         * transactionsInfo summary string.
         */
        public class ImportRow {
            public ImportRow(String payee, String category, Double amount, String status, Date date, String remarks) {
                this.payee = payee;
                this.category = category;
                this.amount = amount;
                this.status = status;
                this.date = date;
                this.remarks = remarks;
            }

            public String payee, category;
            public Double amount;
            public String status;
            public Date date;
            public String remarks;

            /**
             * Readable field dump only; nothing parses this text back.
             */
            @Override
            public String toString() {
                return "Row{" +
                        "payeeItem='" + payee + '\'' +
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
