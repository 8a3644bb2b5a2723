package com.renrerix.miscobros;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.time.LocalDate;
import java.time.LocalTime;

@LambdaMethod(holder = "Lcom/renrerix/miscobros/MainActivity;", method = "lambda$reviewSchedule$2", proto = "(Ljava/lang/String;JILjava/time/LocalTime;Ljava/lang/String;Ljava/time/LocalDate;Ljava/lang/String;)V")
@SynthesizedClassV2(kind = 28, versionHash = "9c309e1fe0130a519f42d3ae97bdf2a57c6c84ce491b9cd262c375723ff28541", apiLevel = -2)
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda133 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ LocalTime f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ LocalDate f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda133(MainActivity activity, String firstText, long longValue, int intValue, LocalTime time, String secondText, LocalDate date, String thirdText) {
        this.f$0 = activity;
        this.f$1 = firstText;
        this.f$2 = longValue;
        this.f$3 = intValue;
        this.f$4 = time;
        this.f$5 = secondText;
        this.f$6 = date;
        this.f$7 = thirdText;
    }

    @Override
    public final void run() {
        // The argument order must match the proto in @LambdaMethod: String, long, int, LocalTime,
        // String, LocalDate, String.
        this.f$0._lambda$reviewSchedule$2$com_renrerix_miscobros_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
