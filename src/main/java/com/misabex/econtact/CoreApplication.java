package com.misabex.econtact;

import android.app.Application;
import android.content.Context;

import com.misabex.econtact.service.AccountManager;
import com.misabex.econtact.service.AccountStorage;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Initializes account services and language, and sets the crash report toast text.
 */
@ReportsCrashes(
        formUri = "",
        mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.error_occurred
)
public class CoreApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Starts crash reporting with the configuration of the annotation above.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Storage is set up before the account manager; LoginActivity and the downloader read auth
        // data from it.
        AccountStorage.init(this);
        AccountManager.init(this);
        // Applies the saved language once at process start.
        LanguageManager.setCurrentLang(this);


    }
}
