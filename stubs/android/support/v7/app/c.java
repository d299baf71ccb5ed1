// Stands in for the Android support library's AlertDialog (obfuscated name c). Its builder a_2
// collects title, message, view and listeners, and a() makes a framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a_2 {
        public final Params a;

        public a_2(Context context) {
            a = new Params(context);
        }

        public a_2 b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a_2 a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a_2 b(DialogInterface.OnClickListener negativeListener) {
            a.negativeListener = negativeListener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        public a_2 a(View view) {
            a.view = view;
            return this;
        }

        /**
         * This makes a framework android.app.AlertDialog, and the button labels are fixed to the
         * platform's OK and Cancel strings, while the support library's builder creates its own
         * AlertDialog class.
         */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancelListener);
            if (a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            }
            if (a.negativeListener != null) {
                builder.setNegativeButton(android.R.string.cancel, a.negativeListener);
            }
            return builder.create();
        }
    }

    // The builder's values: a is the Context, f the title.
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }
}
