package app.ad.error;

import android.content.Context;
import android.content.Intent;

/** Starts one redirect intent with the context that asked for it. */
public class IntentAction implements Runnable {
    public final Intent intent;
    public final Context context;

    public IntentAction(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
