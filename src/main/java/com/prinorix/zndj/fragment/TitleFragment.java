/*
 * Base fragment whose getTitle returns an empty string unless a subclass overrides it.
 */
package com.prinorix.zndj.fragment;

import androidx.fragment.app.Fragment;

public class TitleFragment extends Fragment {
    public String getTitle() {
        return "";
    }
}
