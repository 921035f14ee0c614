/*
 * Declares the Dagger component that fills the injected members of two exhibitor fragments, the
 * offline-file download service, the item details web view client and the React SDK bridge; each
 * caller passes itself to the matching inject overload, and @Singleton bindings are shared by all
 * of them.
 */
package me.welretor;

import javax.inject.Singleton;

import dagger.Component;
import me.welretor.cache.offlinefile.DownloadFileService;
import me.welretor.external.ReactSDKImpl;
import me.welretor.ui.ItemDetailsWebViewClient;
import me.welretor.ui.exhibitor.ExhibitorListFragment;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;

/** The app's injector, returned by WelreTorApplication.appComponent(). */
@Singleton
@Component
public interface AppComponent {

    void inject(ExhibitorListFragment fragment);

    void inject(ExhibitorDetailsFragment fragment);

    void inject(DownloadFileService service);
    void inject(ItemDetailsWebViewClient client);

    void inject(ReactSDKImpl sdk);
}
