/*
 * Stand-in for material-intro's SlideFragment: the base class of the fragments shown as intro
 * slides. The app's slides only override the support Fragment's own methods, so nothing is added.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.support.v4.app.Fragment;

public class SlideFragment extends Fragment {
}
