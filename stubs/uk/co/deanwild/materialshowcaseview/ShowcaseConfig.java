/*
 * Stand-in for MaterialShowcaseView's ShowcaseConfig: the mask colour and the delay that a
 * MaterialShowcaseSequence gives each item as it is added. Only what the app's code calls.
 */
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;

public class ShowcaseConfig {

    private long delay = 0;
    private int maskColor = Color.argb(0xdd, 0, 0, 0);

    /**
     * Milliseconds to wait before each item of a sequence is shown.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getMaskColor() {
        return maskColor;
    }
}
