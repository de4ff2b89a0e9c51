/*
 * Builds the last setup slide, which shows a message and an icon. updateToFinished switches them
 * to the finished text and the check icon, and it must be called after onCreateView has set both
 * views, since they are null before then.
 */
package com.dalvenia.money.activity.install2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.fontawesome.TextAwesome;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

public class Install2step4 extends SlideFragment{

    private static final String LOGTAG = "I2S4";
    private TextView message;
    private TextAwesome icon;

    public void updateToFinished(){
        message.setText(R.string.install2_step4_finished);
        icon.setText(R.string.fa_check);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_install2_step4, container, false);
        message = (TextView) rootView.findViewById(R.id.install2_step4_text);
        icon = (TextAwesome) rootView.findViewById(R.id.install2_step4_image);
        return rootView;
    }

}
