package com.dalvenia.money.activitybase;

/**
 * Base of the screens that host support fragments; the same as ActivityBase.
 */
public class FragmentActivityBase extends ActivityBase {
}
