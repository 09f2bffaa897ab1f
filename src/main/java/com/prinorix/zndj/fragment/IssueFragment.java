/*
 * Shows a fixed layout, inflated without a parent, under a constant title; it has no state or
 * behavior beyond that.
 */
package com.prinorix.zndj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.zndj.R;

public class IssueFragment extends TitleFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_issue,null);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public String getTitle() {
        return "有疑问？";
    }
}
