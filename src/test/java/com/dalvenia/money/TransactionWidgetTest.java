/*
 * Follows the home-screen widget's add button into TransactionSaveDialogActivity and through one
 * expense. Robolectric's shadow AppWidgetManager builds the widget view, and the intent its click
 * starts is fed into the dialog activity so that it opens as the widget asked. The expense moves 7
 * from Wallet to Food; the test then checks the balances, the emptied amount field, the budget
 * offer dialog and that Cancel finishes the activity.
 */
package com.dalvenia.money;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalvenia.money.activity.TransactionSaveDialogActivity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.widget.SimpleAddWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget's button opens the quick-add dialog, whose Save stores the
 * transaction and clears the form; Cancel closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionWidgetTest {

    @Test
    public void widgetQuickAddSavesTransaction() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        long wallet = ProviderTest.insertAccount(cr, new Account("Wallet", 100f, "EUR", false));
        long food = ProviderTest.insertAccount(cr, new Account("Food", 0f, "EUR", 0));

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow creates the widget from SimpleAddWidget with this layout, and its view can
        // then be clicked like any other view.
        int widget = shadowOf(manager).createWidget(SimpleAddWidget.class, R.layout.widget_simple_add);
        shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_simple_add_add).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TransactionSaveDialogActivity.class.getName(), intent.getComponent().getClassName());

        // Built with the widget's own intent rather than a bare one, so any extras the widget put
        // there reach the activity.
        TransactionSaveDialogActivity dialog = Robolectric.buildActivity(TransactionSaveDialogActivity.class, intent).setup().get();
        TransactionPageTest.settle();
        // Expense mode is picked and settled before the spinners are set; the accounts are then
        // chosen by their row ids.
        dialog.findViewById(R.id.transfer_mode_expense).performClick();
        TransactionPageTest.settle();
        TransactionPageTest.select((Spinner) dialog.findViewById(R.id.transaction_transfer_from), wallet);
        TransactionPageTest.select((Spinner) dialog.findViewById(R.id.transaction_transfer_to), food);
        ((EditText) dialog.findViewById(R.id.transaction_transfer_amount)).setText("7");
        dialog.findViewById(R.id.dialog_transaction_save).performClick();
        TransactionPageTest.settle();

        // Wallet is 100 − 7 = 93 and Food is 0 + 7 = 7.
        assertEquals(93, ProviderTest.balance(cr, wallet), 1e-4);
        assertEquals(7, ProviderTest.balance(cr, food), 1e-4);
        // the form is cleared, the activity stays open and the budget offer shows over it
        assertFalse(dialog.isFinishing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.transaction_transfer_amount)).getText().toString());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(dialog.getString(R.string.transaction_watches_title_create), shadowOf(offer).getTitle().toString());
        // The offer is closed through its neutral button before Cancel is tapped; Cancel then
        // finishes the activity.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog.findViewById(R.id.dialog_transaction_cancel).performClick();
        assertTrue(dialog.isFinishing());
    }
}
