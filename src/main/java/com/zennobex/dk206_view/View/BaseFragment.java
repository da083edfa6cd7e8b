/*
 * Base of every screen. MainActivity switches screens with FragmentTransaction hide and show, and
 * that change arrives here as onHiddenChanged, which calls the screen's show() or hide().
 */
package com.zennobex.dk206_view.View;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public abstract void show();

    public abstract void hide();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hide();
        } else {
            show();
        }
    }
}
