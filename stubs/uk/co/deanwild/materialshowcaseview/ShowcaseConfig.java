// Stand-in for MaterialShowcaseView's ShowcaseConfig (uk.co.deanwild.materialshowcaseview):
// settings a MaterialShowcaseSequence applies, here the pause before each item.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    /** Milliseconds before each showcase item appears. */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
