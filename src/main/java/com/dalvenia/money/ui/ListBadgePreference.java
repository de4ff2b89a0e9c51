/*
 * A list preference with pro-feature gating. The proFeature XML attribute flags an item; when pro
 * status is active, flagged items show a title badge, a green check for premium users and a blue
 * lock otherwise. A non-premium tap on such an item shows the upgrade prompt in place of the list
 * dialog. onBindView stores the title view before updateBadge draws on it, and highlight() makes
 * the next bind tint the row.
 */
package com.dalvenia.money.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.payment.BadgeDecorator;
import com.dalvenia.payment.PremiumChecker;
import com.dalvenia.payment.ProStatus;
import com.dalvenia.payment.ProUpgradePrompt;

public class ListBadgePreference extends ListPreference
{
    /**
     * Only the attribute-set constructor reads it; the one-argument constructor leaves it false.
     */
    public boolean proFeature;
    public ProStatus proStatus;

    public boolean highlighted = false;
    public TextView titleView;

    public ListBadgePreference(Context context)
    {
        super(context);
        this.proStatus = new ProStatus(getContext());
    }

    public ListBadgePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.proFeature = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "proFeature", false);
        this.proStatus = new ProStatus(getContext());
    }

    /**
     * Only sets the flag; the row colour changes at the next onBindView.
     */
    public void highlight()
    {
        highlighted = true;
    }

    public void updateBadge()
    {
        BadgeDecorator highlighter = new BadgeDecorator(getContext());

        // No badge unless the item is flagged and pro status is active.
        if (proFeature && proStatus.isActive())
        {
            if (new PremiumChecker(getContext()).isPremium())
            {
                highlighter.addBadge(titleView, "PRO ✓", getContext().getResources().getColor(R.color.green_500));
            }
            else
            {
                highlighter.addBadge(titleView, "PRO \uD83D\uDD12", getContext().getResources().getColor(R.color.blue_500));
            }
        }
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        // Needed before updateBadge, which adds the badge to this view.
        titleView = (TextView) view.findViewById(android.R.id.title);

        updateBadge();

        if (highlighted)
        {
            // A failed LinearLayout cast or missing parent is swallowed, so the highlight is
            // simply skipped.
            try
            {
                ((LinearLayout) (titleView.getParent()).getParent()).setBackgroundColor(view.getResources().getColor(R.color.blue_100));
            }
            catch (Throwable e)
            {
                // ignore
            }
        }
    }

    @Override
    public void onClick()
    {
        // The list dialog opens for premium users and for unflagged items; a non-premium tap on a
        // flagged item with active status gets the prompt.
        if (proFeature && proStatus.isActive())
        {
            if (new PremiumChecker(getContext()).isPremium())
            {
                super.onClick();
            }
            else
            {
                ProUpgradePrompt.show(getContext());
            }
        }
        else
        {
            super.onClick();
        }
    }
}
