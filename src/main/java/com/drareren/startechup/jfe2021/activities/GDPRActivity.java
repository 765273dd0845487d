/*
 * Shows a privacy consent screen: the policy text from the repository settings is rendered into a
 * collapsible WebView, a toggle records consent, and Accept moves on once consent is given. The
 * arrow and the toggle each flip a boolean field and swap their icon to match it. Accept reads the
 * consent field, stores the acceptance under "gdpr", and then opens the main screen or the
 * stored-login flow depending on the configured login requirement. The policy is loaded after the
 * listeners are bound, so the WebView starts hidden and is filled in the background.
 */
package com.drareren.startechup.jfe2021.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.drareren.startechup.jfe2021.R;
import com.drareren.startechup.jfe2021.activities.base.BaseShellActivity;
import com.drareren.startechup.jfe2021.activities.base.ViewMode;
import com.drareren.startechup.jfe2021.core.WebClient;
import com.drareren.startechup.jfe2021.device.AppConfig;
import com.drareren.startechup.jfe2021.device.HtmlBuilder;
import com.drareren.startechup.jfe2021.device.Navigator;
import com.drareren.startechup.jfe2021.device.RequirementLevel;
import com.drareren.startechup.jfe2021.databinding.ActivityGdprBinding;
import com.drareren.startechup.jfe2021.api.Resource;
import com.drareren.startechup.jfe2021.repository.local.model.Settings;
import com.drareren.startechup.jfe2021.services.sync.SyncType;

import commons.ui.view.ext.ViewVisibility;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class GDPRActivity extends BaseShellActivity {
    private ActivityGdprBinding binding;
    /**
     * Mirrors whether the policy WebView is visible; it starts false to match the hide call in
     * bindListeners.
     */
    private boolean expanded;
    /**
     * Starts false, so Accept does nothing until the toggle has been pressed an odd number of
     * times.
     */
    private boolean accepted;

    private final void bindListeners() {
        WebView webView = binding.privacyContent;
        Intrinsics.checkNotNullExpressionValue(webView, "binding.privacyContent");
        ViewVisibility.hide(webView);

        binding.expandArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (expanded) {
                    expanded = false;

                    binding.expandArrow.setImageResource(R.drawable.ic_arrow_down);
                    WebView webView = binding.privacyContent;
                    Intrinsics.checkNotNullExpressionValue(webView, "binding.privacyContent");
                    ViewVisibility.hide(webView);
                } else {
                    expanded = true;

                    binding.expandArrow.setImageResource(R.drawable.ic_arrow_up);
                    WebView webView = binding.privacyContent;
                    Intrinsics.checkNotNullExpressionValue(webView, "binding.privacyContent");
                    ViewVisibility.show(webView);
                }
            }
        });

        binding.privacyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (accepted) {
                    accepted = false;
                    binding.privacyCheck.setImageResource(R.drawable.ic_privacy_uncheck);
                } else {
                    accepted = true;
                    binding.privacyCheck.setImageResource(R.drawable.ic_privacy_check);
                }
            }
        });

        binding.buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (accepted) {
                    // The acceptance is stored before navigating, so it is recorded whichever
                    // route follows.
                    getPref().markAccepted("gdpr");

                    // Without a login requirement the main screen opens and this screen finishes
                    // at once; otherwise finish waits for the navigator's callback, so the screen
                    // stays open until that callback runs.
                    if (AppConfig.INSTANCE.getLoginRequirement() == RequirementLevel.NONE) {
                        Navigator.INSTANCE.openMain(GDPRActivity.this);
                        finish();
                    } else {
                        Navigator.INSTANCE.openWithStoredLogin(GDPRActivity.this, new Function0<Unit>() {
                            @Override
                            public final Unit invoke() {
                                finish();
                                return Unit.INSTANCE;
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityGdprBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(binding, "ActivityGdprBinding.inflate(layoutInflater)");
        setContentView(binding.getRoot());

        bindListeners();
        loadPrivacyPolicy();
    }

    private final void loadPrivacyPolicy() {
        // The settings data may be null, and then the builder receives null content instead of a
        // policy.
        getRepo().fetchSettings(new Function1<Resource<? extends Settings>, Unit>() {
            @Override
            public Unit invoke(Resource<? extends Settings> it) {
                Intrinsics.checkNotNullParameter(it, "it");

                HtmlBuilder htmlBuilder = new HtmlBuilder();

                Settings data = it.getData();
                htmlBuilder.setContent(data != null ? data.getPrivacyPolicy() : null);

                String html = htmlBuilder.build();
                WebView webView = binding.privacyContent;
                Intrinsics.checkNotNullExpressionValue(webView, "binding.privacyContent");
                // The client gets only a weak reference to this activity; the override does
                // nothing beyond the default.
                webView.setWebViewClient(new WebClient(new WeakReference<>(GDPRActivity.this)) {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }
                });

                // The HTML is loaded with no base or history URL and is declared as UTF-8.
                binding.privacyContent.loadDataWithBaseURL(
                        null,
                        html,
                        "text/html; charset=utf-8",
                        "utf-8",
                        null
                );
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public SyncType[] getSyncTasks() {
        // There is no sync work for this screen; it returns null rather than an empty array.
        return null;
    }

    @Override
    public void onInitView(Bundle savedInstanceState, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
    }

    @Override
    public void onActionSelected(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
    }

    @Override
    public ViewMode getScreenType() {
        // Reports the GDPR screen type, where the camera screen reports VIEWER.
        return ViewMode.GDPR;
    }
}
