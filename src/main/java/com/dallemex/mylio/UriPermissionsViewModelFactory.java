/*
 * Builds the permissions view model with the helper given to this factory, since the view model
 * has no no-argument constructor. It ignores the requested class and always returns a
 * UriPermissionsViewModel.
 */
package com.dallemex.mylio;

import androidx.lifecycle.ViewModelProvider;

public class UriPermissionsViewModelFactory implements ViewModelProvider.Factory {
    private final UriPermissionsHelper mHelper;

    public UriPermissionsViewModelFactory(UriPermissionsHelper uriPermissionsHelper) {
        mHelper = uriPermissionsHelper;
    }

    @Override
    public UriPermissionsViewModel create(Class modelClass) {
        return new UriPermissionsViewModel(mHelper);
    }
}
