// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence
// (uk.co.deanwild.materialshowcaseview): shows its items one after another, each after the
// previous one is dismissed, and remembers in SharedPreferences (per activity) which items
// were shown so that each is shown only once.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
        this.sequenceId = activity.getClass().getName();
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

    private void showFrom(int index) {
        final SharedPreferences prefs = activity.getSharedPreferences("showcase_sequences", Context.MODE_PRIVATE);
        while (index < items.size() && prefs.getBoolean(sequenceId + "_" + index, false)) index++;
        if (index >= items.size() || activity.isFinishing()) return;
        final int shown = index;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                items.get(shown).show(activity, new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putBoolean(sequenceId + "_" + shown, true).apply();
                        showFrom(shown + 1);
                    }
                });
            }
        }, config.delay);
    }
}
