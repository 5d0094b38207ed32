package galdeto.asmira.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import galdeto.asmira.viewer.crypto.SafeStorage;
import galdeto.asmira.viewer.database.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private SafeStorage storage;

    @Before
    public void setUp() throws Exception {
        storage = TestSupport.setUp();
    }

    @Test
    public void appStartsOnHomeScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(AppDatabase.getInstance());
        assertTrue(Timber.treeCount() > 0);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ConnectActivity.class.getName(), launch.getComponent().getClassName());
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, launch).setup().get();
        TestSupport.drainDiskIO();

        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_shortcutsRecyclerView).getVisibility());
    }
}
