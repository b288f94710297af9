package io.github.renmezo.easynews;

import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.RequestQueue;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;

import io.github.renmezo.easynews.data.contract.NotesContract;
import io.github.renmezo.easynews.data.provider.NotesProvider;
import io.github.renmezo.easynews.data.provider.AudioProvider;
import io.github.renmezo.easynews.data.provider.FeedProvider;
import io.github.renmezo.easynews.data.provider.NotificationsProvider;
import io.github.renmezo.easynews.services.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * Robolectric's Application for the tests (it takes Test&lt;ApplicationClass&gt; from the same package). Robolectric
 * does not start the manifest's content providers: the libraries' ones the app relies on are started here
 * (Firebase's own provider would initialise FirebaseApp before the Application starts), and the audio service is
 * made the one that binding to AudioPlayerService reaches.
 */
public class TestELer extends ELer {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
        Robolectric.setupContentProvider(AudioProvider.class);
        Robolectric.setupContentProvider(FeedProvider.class);
        Robolectric.setupContentProvider(NotificationsProvider.class);
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class).create().get();
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AudioPlayerService.class),
                player.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /**
     * Robolectric ends each test's app here. The Volley queue is static, so it would outlive the test: the requests
     * left running are dropped with it (none answers into the next test) and the next app gets a queue of its own.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            Field queue = ELer.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            RequestQueue left = (RequestQueue) queue.get(null);
            if (left != null) {
                left.cancelAll(request -> true);
                left.stop();
                queue.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
