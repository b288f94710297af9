package io.github.renmezo.easynews;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;

import io.github.renmezo.easynews.data.contract.NotesContract;
import io.github.renmezo.easynews.data.provider.NotesProvider;

import org.robolectric.Robolectric;

/**
 * Robolectric's Application for the tests (it takes Test&lt;ApplicationClass&gt; from the same package). Robolectric
 * does not start the manifest's content providers: the libraries' ones the app relies on are started here
 * (Firebase's own provider would initialise FirebaseApp before the Application starts).
 */
public class TestELer extends ELer {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(NotesProvider.class, NotesContract.AUTHORITY);
    }
}
