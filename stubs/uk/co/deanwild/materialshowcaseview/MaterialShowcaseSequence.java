// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence
// (uk.co.deanwild.materialshowcaseview): shows its items one after another, each after the
// previous one is dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only this config's delay is used here, read each time an item is scheduled; the library's
     * ShowcaseConfig also carries colours and a shape for the items.
     */
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        return addSequenceItem(new MaterialShowcaseView.Builder(activity)
                .setTarget(target).setContentText(content).setDismissText(dismissText).build());
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public void start() {
        showFrom(0);
    }

    private void showFrom(final int index) {
        if (index >= items.size()) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                items.get(index).show(activity, new Runnable() {
                    @Override
                    public void run() {
                        showFrom(index + 1);
                    }
                });
            }
        }, config.delay);
    }
}
