/*
 * Base for fragments that report a tag string through `getSavableTag`.
 */
package com.study.emtstuff.fragment;

import android.support.v4.app.Fragment;

public abstract class SavableFragment extends Fragment {
    public abstract String getSavableTag();
}
