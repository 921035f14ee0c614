/*
 * Hosts one React extension in a fragment. onCreateView reads the extension argument, resolves its
 * bundle file, and queues a download if that file is missing. It then builds an engine with the
 * app's native module, registers it as the shared instance, and mounts the extension's component
 * with its init props. onDestroyView unmounts it.
 */
package me.welretor.reactsdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

import java.io.File;

import me.welretor.external.ReactSDKImpl;
import me.welretor.reactsdk.model.ReactExtension;

/**
 * Runs a React extension (argument "REACT_EXTENSION") from its downloaded bundle, with its init
 * props, on an engine where the app's bridge (ReactSDKImpl) is registered.
 */
public class ReactPluginFragment extends Fragment {
    public static final String ARG_REACT_EXTENSION = "REACT_EXTENSION";

    private ReactRootView mReactRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReactExtension extension = (ReactExtension) getArguments().getSerializable(ARG_REACT_EXTENSION);
        String url = extension.getConfiguredUrl(getResources());
        File bundle = DDReactDownloadService.getBundleFile(getContext(), url);
        // A download is queued only when no file exists yet and the configured URL is not empty.
        if (!bundle.exists() && !url.isEmpty()) {
            DDReactDownloadService.scheduleDownload(getContext(), url);
        }
        // The engine is pointed at the bundle path whether or not the download has finished yet.
        ReactInstanceManager manager = ReactInstanceManager.builder().setJSBundleFile(bundle.getPath())
                .addNativeModule(new ReactSDKImpl(getContext())).build();
        // Registering here closes the previously shared instance if it is a different one.
        DDGlobalReactInstanceManager.set(manager);
        mReactRootView = new ReactRootView(getContext());
        mReactRootView.startReactApplication(manager, extension.getName(), extension.getInitPropsAsBundle());
        return mReactRootView;
    }

    @Override
    public void onDestroyView() {
        // Unmounting pairs with startReactApplication in onCreateView; the engine itself stays
        // held by DDGlobalReactInstanceManager until it is replaced or released.
        mReactRootView.unmountReactApplication();
        super.onDestroyView();
    }
}
