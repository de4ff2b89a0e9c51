/*
 * Shows the app's release notes as a list with one styled row per version, newest first. onCreate
 * applies the default shared preferences before inflating the layout. It then pairs each entry of
 * the version array with the entry at the same index of the features array, and builds each row as
 * HTML: a bold heading, a rule, then one bullet per feature. The parsed rows go to a simple list
 * adapter.
 */
package com.dalvenia.money.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends ActivityBase {


    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        super.applyPreferences(pref);

        setContentView(R.layout.activity_news);

        // The arrays are read by the same index, so the features array needs at least as many
        // entries as the version array, or the loop throws.
        String[] message_date =  getResources().getStringArray(R.array.store_features_version);
        String[] message =  getResources().getStringArray(R.array.store_features);

        List<Spanned> item = new ArrayList<>();

        // Newest version first
        for (int i = message_date.length - 1; i >= 0; --i) {


            StringBuilder ss = new StringBuilder();
            ss.append("<b>");
            ss.append(message_date[i]);
            ss.append("</b>");
            ss.append("<hr/>");
            ss.append("<br/>");

            // Entries are separated by "*" or "- "
            String[] list =  message[i].split("(\\*|- )");


            for (String str : list) {

                // A separator at the start of the text gives an empty first piece, and spaces
                // between separators give blank ones. Both are skipped so no empty bullet appears.
                // For example, "*a*b" splits into "", "a" and "b", which gives two bullets.
                if (str.trim().isEmpty()) {
                    continue;
                }

                String elem1 = " \u2022 ";

                ss.append(elem1);
                ss.append(str);
                ss.append("<br/>");
            }

            String cc = ss.toString();
            item.add(Html.fromHtml(cc));
        }

        ArrayAdapter<Object> adp = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, item.toArray());

        ListView lv = findViewById(R.id.news_list);
        lv.setAdapter(adp);
    }
}
