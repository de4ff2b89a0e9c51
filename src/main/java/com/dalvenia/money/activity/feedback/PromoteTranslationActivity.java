/*
 * Lists translation languages from a fixed in-memory table and lets the user offer help with one
 * of them or suggest a new one. onCreate builds a MatrixCursor of rows and binds it to
 * PromoteTranslationCursorAdapter in the list. The adapter's join callback and the suggest button
 * both go through startFeedbackIntent. That method opens the email feedback screen with the
 * translation topic preselected and a message filled from a template.
 */
package com.dalvenia.money.activity.feedback;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvenia.money.R;
import com.dalvenia.money.adapter.feedback.PromoteTranslationCursorAdapter;

public class PromoteTranslationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote_translation);

        ListView list = (ListView) findViewById(R.id.promotetranslation_list);
        // Holds the user's free text for a language not in the list; its content is read only when
        // the button is pressed.
        final EditText suggestionText = (EditText) findViewById(R.id.promotetranslation_newlanguage);
        Button suggestButton = (Button) findViewById(R.id.promotetranslation_suggestbutton);
        suggestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String from = getResources().getString(R.string.promotetransaction_lang_from);
                // An empty field still sends, with an empty string as the target language in the
                // template.
                startFeedbackIntent(from, suggestionText.getText().toString());
            }
        });

        // "_id" is the column CursorAdapter requires for row ids; the other three columns carry
        // each row's values to the adapter.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "lang", "percent", "quality" } );
        String locale = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if("hu".equals(locale)) {
        }
        // Rows are fixed and keep this order in the list; each holds id, display name, percent and
        // quality in the column order above.
        cursor.addRow(new Object[]{ 2, "Hungarian - HU", 100, 100});
        cursor.addRow(new Object[]{ 3, "Chinese - CH", 84, 100});
        cursor.addRow(new Object[]{ 4, "German - DE", 84, 100});
        cursor.addRow(new Object[]{ 5, "Greek - EL", 84, 100});
        cursor.addRow(new Object[]{ 6, "Persian - FA", 84, 100});
        cursor.addRow(new Object[]{ 7, "Turkish - TR", 84, 100});
        cursor.addRow(new Object[]{ 8, "French - FR", 84, 100});
        cursor.addRow(new Object[]{ 9, "Portuguese - PT", 84, 40});
        cursor.addRow(new Object[]{ 10, "Polish - PL", 84, 100});
        cursor.addRow(new Object[]{ 11, "Russian - RU", 84, 100});
        cursor.addRow(new Object[]{ 12, "Spanish - ES", 84, 100});
        cursor.addRow(new Object[]{ 13, "Indonesian - ID", 47, 100});
        cursor.addRow(new Object[]{ 14, "Georgian - KA", 43, 100});
        cursor.addRow(new Object[]{ 15, "Bulgarian - BG", 34, 100});
        cursor.addRow(new Object[]{ 16, "Italian - IT", 31, 100});
        cursor.addRow(new Object[]{ 17, "English - EN", 29, 100});
        cursor.addRow(new Object[]{ 18, "Korean - KO", 25, 100});
        cursor.addRow(new Object[]{ 19, "Arabic - AR", 13, 100});
        cursor.addRow(new Object[]{ 20, "Tamil - TA", 4, 100});
        cursor.addRow(new Object[]{ 21, "Tagalog - TL", 1, 100});
        cursor.addRow(new Object[]{ 22, "Myanmar - MY", 1, 100});
        cursor.addRow(new Object[]{ 23, "Finnish - FI", 0, 100});
        cursor.addRow(new Object[]{ 24, "Hindi - HI", 0, 100});
        cursor.addRow(new Object[]{ 25, "Romanian - RO", 0, 100});
        cursor.addRow(new Object[]{ 26, "Slovak - SK", 0, 100});
        cursor.addRow(new Object[]{ 27, "Urdu - UR", 0, 100});
        cursor.addRow(new Object[]{ 28, "Vietnameese - VI", 0, 100});

        PromoteTranslationCursorAdapter adapter = new PromoteTranslationCursorAdapter(this, cursor);
        adapter.setOnJoinButtonListener(new PromoteTranslationCursorAdapter.OnJoinButtonListener() {
            @Override
            public void onItemClick(String language) {
                String from = getResources().getString(R.string.promotetransaction_lang_from);
                startFeedbackIntent(from, language);
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * Fills the template's two arguments with the source and target languages, and sets ARG_TYPE
     * to PARAM_TRANSLATE so EmailFeedbackActivity checks the translation option on open.
     */
    public void startFeedbackIntent(String from, String to)
    {
        Intent intent = new Intent(this, EmailFeedbackActivity.class);
        intent.putExtra(EmailFeedbackActivity.ARG_TYPE, EmailFeedbackActivity.PARAM_TRANSLATE);
        intent.putExtra(EmailFeedbackActivity.ARG_TEXT, this.getString(R.string.promotetransaction_emailtemplate, from, to));
        startActivity(intent);
    }
}
