/*
 * Holds one Boolean, initially false, in LiveData so observers see each change.
 */
package com.galsario.utils.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FlagViewModel extends ViewModel {
    private final MutableLiveData<Boolean> flag = new MutableLiveData<>(false);

    public MutableLiveData<Boolean> getFlag() {
        return flag;
    }

    public void setFlag(final boolean flag) {
        // setValue needs the main thread.
        this.flag.setValue(flag);
    }
}
