// Stand-in for me.yokeyword.fragmentation.SupportActivity (page navigation library, not served), on
// androidx appcompat: holds the root page and sends the back key to the pages.
package me.yokeyword.fragmentation;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends AppCompatActivity {

    public void loadRootFragment(int containerId, SupportFragment page) {
        FragmentManager fm = getSupportFragmentManager();
        SupportFragment.commit(fm, fm.beginTransaction().add(containerId, page, page.getClass().getName()));
    }

    public void start(SupportFragment page) {
        SupportFragment.topOf(getSupportFragmentManager()).start(page);
    }

    /** The page pushed last, or the root page when nothing is pushed. */
    public SupportFragment getTopFragment() {
        List<SupportFragment> pushed = new ArrayList<>();
        SupportFragment.collectPushed(getSupportFragmentManager(), pushed);
        return pushed.isEmpty() ? SupportFragment.topOf(getSupportFragmentManager()) : pushed.get(pushed.size() - 1);
    }

    public void showFragmentStackHierarchyView() {
        StringBuilder out = new StringBuilder();
        SupportFragment.describe(getSupportFragmentManager(), "", out);
        // Writes the tree to the log; the library shows it in a dialog instead.
        Log.i("Fragmentation", "page stack:\n" + out);
    }

    /** The shown page may handle back; otherwise the page pushed last is popped, and at the root the activity finishes. */
    @Override
    public void onBackPressed() {
        SupportFragment top = SupportFragment.topOf(getSupportFragmentManager());
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        List<SupportFragment> pushed = new ArrayList<>();
        SupportFragment.collectPushed(getSupportFragmentManager(), pushed);
        if (pushed.isEmpty()) {
            finish();
        } else {
            SupportFragment.popPage(pushed.get(pushed.size() - 1));
        }
    }
}
