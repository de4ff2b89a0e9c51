/*
 * Adds pro-feature gating to a plain preference. The proFeature XML attribute marks an item as
 * pro. While pro status is active, such an item shows a badge on its title: a green check for
 * premium users, a blue lock otherwise. A click from a non-premium user opens the upgrade prompt
 * instead of the normal action. onBindView stores the title view before calling updateBadge, which
 * draws onto it. The public highlighted flag tints the row when set.
 */
package com.dalvenia.money.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.payment.BadgeDecorator;
import com.dalvenia.payment.PremiumChecker;
import com.dalvenia.payment.ProStatus;
import com.dalvenia.payment.ProUpgradePrompt;

public class BadgePreference extends Preference
{
    /**
     * Read only by the XML constructors, from the app namespace; the one-argument constructor
     * leaves it false.
     */
    public boolean proFeature;
    public ProStatus proStatus;

    /**
     * Set by callers through this public field; there is no setter here.
     */
    public boolean highlighted = false;
    /**
     * Null until the first onBindView, so updateBadge called earlier passes null to the decorator.
     */
    public TextView titleView;

    public BadgePreference(Context context)
    {
        super(context);
        this.proStatus = new ProStatus(getContext());
    }

    public BadgePreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.proFeature = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "proFeature", false);
        this.proStatus = new ProStatus(getContext());
    }

    public BadgePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.proFeature = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "proFeature", false);
        this.proStatus = new ProStatus(getContext());
    }

    public void updateBadge()
    {
        BadgeDecorator highlighter = new BadgeDecorator(getContext());

        // No badge unless the item is flagged pro and pro status is active; for example,
        // proFeature false leaves the title untouched.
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

        // Must come before updateBadge, which draws the badge onto this view.
        titleView = (TextView) view.findViewById(android.R.id.title);

        updateBadge();

        if (highlighted)
        {
            // Assumes the title's grandparent is a LinearLayout; a cast failure or null parent is
            // caught, and the row is simply not tinted.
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
        // Same gate as the badge: only a pro item with active status and no premium is redirected;
        // every other case gets the default click.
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
