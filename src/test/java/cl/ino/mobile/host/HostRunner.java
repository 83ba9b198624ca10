package cl.ino.mobile.host;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;

/**
 * Runs the app as Android does: besides what Robolectric does, it starts the content providers that
 * the manifest declares (a device starts them with the process), as the libraries' own
 * initialisation (Facebook's) relies on, and FileProvider's roots are read anew in each test.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        @SuppressWarnings("unchecked")
        public void beforeTest(Method method) {
            super.beforeTest(method);
            try {
                ProviderInfo[] providers = RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers;
                for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
                    Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(p.name)).create(p);
                }
                // Each test is a fresh process: FileProvider reads its roots again, for this test's folders.
                Field raices = FileProvider.class.getDeclaredField("sCache");
                raices.setAccessible(true);
                ((Map<?, ?>) raices.get(null)).clear();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
