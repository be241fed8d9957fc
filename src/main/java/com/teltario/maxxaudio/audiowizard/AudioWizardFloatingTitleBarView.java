/*
 * Provides the title bar for the floating audio wizard window. Once it is inflated, its close
 * button gets an OnCloseClickListener aimed at AudioWizardService, and the maximize button and the
 * iv_new view are hidden. Each constructor stores the context because that listener and its Intent
 * are built from it later. getAppNameResID supplies app_name.
 */
package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.floating.FloatingTitleBarView;
import com.teltario.floating.OnCloseClickListener;

public class AudioWizardFloatingTitleBarView extends FloatingTitleBarView {
    private Context mContext;

    public AudioWizardFloatingTitleBarView(Context context) {
        super(context);
        mContext = context;
    }

    public AudioWizardFloatingTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AudioWizardFloatingTitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs after the child views exist, so the title bar's buttons are found
        // here rather than in the constructors.
        findViewById(R.id.imgBtnTitleBarClose).setOnClickListener(
                new OnCloseClickListener(mContext, new Intent(mContext, AudioWizardService.class)));
        findViewById(R.id.imgBtnTitleBarMaximze).setVisibility(View.GONE);
        findViewById(R.id.iv_new).setVisibility(View.GONE);
    }

    @Override
    public int getAppNameResID() {
        return R.string.app_name;
    }

}
