/*
 * Builds MediaLibraryViewModel with an injected repository; create ignores modelClass, so this
 * factory serves only that view model.
 */
package com.dallemex.mylio;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

public class MediaLibraryViewModelFactory implements ViewModelProvider.Factory {
    private final MediaLibraryRepository mRepository;

    public MediaLibraryViewModelFactory(MediaLibraryRepository repository) {
        mRepository = repository;
    }

    @NonNull
    @Override
    public MediaLibraryViewModel create(@NonNull Class modelClass) {
        return new MediaLibraryViewModel(mRepository);
    }
}
