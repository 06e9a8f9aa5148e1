/*
 * Builds the home tab's view and makes its two buttons start SecondActivity and ThirdActivity,
 * each through an explicit Intent made from the fragment's context.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // 账号工具与分辨率工具
        view.findViewById(R.id.btn_account).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SecondActivity.class)));
        view.findViewById(R.id.btn_resolution).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ThirdActivity.class)));
        return view;
    }
}
