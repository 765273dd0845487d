package com.drareren.startechup.jfe2021.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import java.util.Objects;

import kotlin.jvm.functions.Function3;

/**
 * Base fragment that inflates its view binding with the given inflate function
 * and releases it when the view is destroyed.
 */
public abstract class ViewBindingFragment<VB extends ViewBinding> extends Fragment {
    private VB binding;
    private final Function3<? super LayoutInflater, ? super ViewGroup, ? super Boolean, ? extends VB> inflateBinding;

    public ViewBindingFragment(Function3<? super LayoutInflater, ? super ViewGroup, ? super Boolean, ? extends VB> inflateBinding) {
        super();
        this.inflateBinding = inflateBinding;
    }

    /**
     * Throws NullPointerException if called before onCreateView has set the binding or after
     * onDestroyView has cleared it.
     */
    public final VB getBinding() {
        return Objects.requireNonNull(binding);
    }

    public abstract void initView(View view);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False keeps the inflated root unattached to the container, because the fragment adds the
        // returned view itself.
        binding = inflateBinding.invoke(inflater, container, Boolean.FALSE);
        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after super.onDestroyView() so that getBinding fails instead of handing back views that are
        // no longer shown.
        binding = null;
    }
}
