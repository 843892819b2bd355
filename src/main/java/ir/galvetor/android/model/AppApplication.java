/*
 * Application subclass that turns on ACRA crash reporting as the process starts. The annotation
 * selects which device and app fields a report holds and shows a toast text on a crash.
 */
package ir.galvetor.android.model;

import android.app.Application;

import ir.galvetor.android.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Only the fields listed in customReportContent are gathered; TOAST mode shows resToastText to the
 * user when a crash is reported.
 */
@ReportsCrashes(
        formKey = "",
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.DEVICE_ID,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.STACK_TRACE
        },
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.send_error_report,
        mailTo = "support@mail.example"
        )
public class AppApplication extends Application {
    public AppApplication(){
        alwaysTrue();
    }

    private boolean alwaysTrue() {
        return true;
    }

    @Override
    public void onCreate() {
        /* The following line triggers the initialization of ACRA */
        ACRA.init(this);
        super.onCreate();
    }
}
